package com.belsaren.plugin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.os.Build

/** Starts turning on a characteristic's notifications through its [descriptor]; true when it started. */
@Suppress("DEPRECATION")
internal fun BluetoothGatt.enableNotifications(descriptor: BluetoothGattDescriptor): Boolean {
    val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    // From Android 13 the value goes in with the write and the call returns a status code. Older
    // releases send the value set on the descriptor and only report whether the write started.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
    }
    descriptor.value = value
    return writeDescriptor(descriptor)
}

/** Starts one write; the status it starts with ([BluetoothStatusCodes.SUCCESS] when it does). */
@Suppress("DEPRECATION")
internal fun BluetoothGatt.writeChunk(characteristic: BluetoothGattCharacteristic, chunk: ByteArray): Int {
    val type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return writeCharacteristic(characteristic, chunk, type)
    characteristic.value = chunk
    characteristic.writeType = type
    // The old call returns only started or not, so it is mapped to SUCCESS or GATT_FAILURE.
    // Callers then compare against one set of codes on every release.
    return if (writeCharacteristic(characteristic)) BluetoothStatusCodes.SUCCESS else BluetoothGatt.GATT_FAILURE
}
