/*
 * Runs a BLE peripheral for a watch: open() checks the adapter, opens a GATT server with one
 * primary service and starts connectable advertising. The service has two read/notify
 * characteristics and one write-only command characteristic. publish() stores the latest name and
 * data bytes; read requests are served from them, and they are pushed as notifications to every
 * device that has enabled a CCCD. Each device's notifications wait in its own queue and go out one
 * at a time, the next only after onNotificationSent. Command writes become WatchCommand values for
 * onCommand, link changes are reported through onState, and close() resets all of this shared
 * state.
 */
package com.belsaren.plugin.garmin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Peryferyjny serwer GATT, przez ktory zegarek odczytuje nazwe i dane celu,
 * subskrybuje ich powiadomienia i zapisuje komendy.
 */
@SuppressLint("MissingPermission")
class WatchGattServer(
    private val context: Context,
    private val onCommand: (WatchCommand) -> Unit,
    private val onState: (WatchLinkState) -> Unit,
) : WatchTransport {

    /**
     * Non-null exactly while running, since isRunning reads it; assigned only after openGattServer
     * succeeds and cleared by close().
     */
    private var server: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Set by buildService and read by push; close() nulls them, so a later push returns without
     * sending.
     */
    private var nameCharacteristic: BluetoothGattCharacteristic? = null
    private var dataCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * One subscription per device, shared by both notify characteristics: enabling either CCCD
     * subscribes the device to both, and disabling either unsubscribes it. Backed by
     * ConcurrentHashMap because GATT callbacks and publish callers can touch it from different
     * threads.
     */
    private val subscribers: MutableSet<BluetoothDevice> =
        Collections.newSetFromMap(ConcurrentHashMap<BluetoothDevice, Boolean>())

    /** Notifications per watch: the first is in flight, the next goes out once it is reported sent. */
    private val outbox = ConcurrentHashMap<BluetoothDevice, ArrayDeque<Pair<BluetoothGattCharacteristic, ByteArray>>>()

    /**
     * Taken from the device that most recently enabled notifications; cleared when the last
     * subscriber leaves, on disconnect or on close().
     */
    @Volatile override var connectedDeviceName: String? = null
        private set

    /**
     * Empty until the first publish. The arrays are replaced whole, never mutated, so a read or
     * push works on one consistent snapshot.
     */
    @Volatile private var lastName: ByteArray = ByteArray(0)
    @Volatile private var lastData: ByteArray = ByteArray(0)

    override val isRunning: Boolean get() = server != null

    // --- Cykl zycia serwera ---

    @SuppressLint("MissingPermission")
    override fun open(): Boolean {
        // A second open() keeps the running server and returns true without emitting a state
        // again.
        if (isRunning) return true
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter: BluetoothAdapter? = manager?.adapter
        if (manager == null || adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "brak wlaczonego Bluetootha")
            onState(WatchLinkState.UNAVAILABLE)
            return false
        }
        // Checked before anything is opened, so this failure has nothing to clean up.
        if (!adapter.isMultipleAdvertisementSupported) {
            Log.w(TAG, "telefon nie obsluguje wielu rozgloszen naraz")
            onState(WatchLinkState.UNAVAILABLE)
            return false
        }

        // Without the permission openGattServer throws; mapping that to null folds it into the
        // same failure path as a null server.
        val gattServer = try {
            manager.openGattServer(context, callback)
        } catch (e: SecurityException) {
            Log.w(TAG, "brak uprawnienia do serwera GATT", e); null
        }
        if (gattServer == null) { onState(WatchLinkState.UNAVAILABLE); return false }
        // Assigned before the service and advertiser are set up, so close() on a later failure
        // also closes this server.
        server = gattServer

        // buildService also stores the two characteristics that push needs.
        gattServer.addService(buildService())

        advertiser = adapter.bluetoothLeAdvertiser
        if (advertiser == null) {
            Log.w(TAG, "brak rozglaszania BLE")
            // close() emits OFF; the UNAVAILABLE that follows is the state listeners end on.
            close()
            onState(WatchLinkState.UNAVAILABLE)
            return false
        }
        // When startAdvertising fails, it has already closed the server and reported UNAVAILABLE.
        // A later asynchronous rejection arrives through advertiseCallback instead.
        if (!startAdvertising()) return false
        onState(WatchLinkState.ADVERTISING)
        return true
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        // Each teardown step has its own guard, so a permission failure while stopping advertising
        // still lets the server close.
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, "brak uprawnienia do zatrzymania rozglaszania", e)
        }
        advertiser = null

        try {
            server?.close()
        } catch (e: SecurityException) {
            Log.w(TAG, "brak uprawnienia do zamkniecia serwera", e)
        }
        server = null

        // Clearing the outbox drops unsent notifications. Clearing the characteristics makes any
        // later push return early.
        nameCharacteristic = null
        dataCharacteristic = null
        subscribers.clear()
        outbox.clear()
        connectedDeviceName = null
        // OFF is emitted even when nothing was open, because the failure paths in open() and
        // advertising also call close().
        onState(WatchLinkState.OFF)
    }

    // --- Publikacja danych do zegarka ---

    override fun publish(solution: WatchSolution) {
        // The snapshot is replaced before pushing, so reads and new subscribers see the same
        // values the current subscribers are sent.
        lastName = solution.nameBytes()
        lastData = solution.dataBytes()
        // Each subscriber gets a name-then-data pair queued; with no subscribers the values are
        // only stored.
        subscribers.forEach { device -> push(device) }
    }

    // --- GATT ---

    private fun buildService(): BluetoothGattService {
        // The command characteristic accepts writes with or without response and has no CCCD; only
        // NAME and DATA can notify.
        val service = BluetoothGattService(WatchProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val nameChar = notifyCharacteristic(WatchProtocol.NAME_UUID)
        val dataChar = notifyCharacteristic(WatchProtocol.DATA_UUID)
        val commandChar = BluetoothGattCharacteristic(
            WatchProtocol.COMMAND_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        service.addCharacteristic(nameChar)
        service.addCharacteristic(dataChar)
        service.addCharacteristic(commandChar)
        nameCharacteristic = nameChar
        dataCharacteristic = dataChar
        return service
    }

    /**
     * The CCCD is readable and writable so the watch can switch notifications on and off;
     * onDescriptorWriteRequest and onDescriptorReadRequest answer for it.
     */
    private fun notifyCharacteristic(uuid: UUID): BluetoothGattCharacteristic {
        val c = BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        c.addDescriptor(
            BluetoothGattDescriptor(
                WatchProtocol.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        return c
    }

    @SuppressLint("MissingPermission")
    private fun push(device: BluetoothDevice) {
        val gattServer = server ?: return
        val nameChar = nameCharacteristic ?: return
        val dataChar = dataCharacteristic ?: return
        // The same deque is locked here and in onNotificationSent, so adding and draining never
        // interleave.
        val queue = outbox.getOrPut(device) { ArrayDeque() }
        try {
            synchronized(queue) {
                // Example: an empty queue grows to 2, so the name is sent at once. If the data
                // from an earlier pair is still in flight (1 item), the queue grows to 3 and
                // nothing is sent here; onNotificationSent drains it in order.
                queue.addLast(nameChar to lastName)
                queue.addLast(dataChar to lastData)
                // The stack takes one notification at a time: the rest wait for onNotificationSent.
                if (queue.size == 2) sendHead(gattServer, device, queue)
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "brak uprawnienia do notyfikacji", e)
            // The device's whole queue is dropped; its next push gets a fresh deque and starts
            // sending again.
            outbox.remove(device)
        }
    }

    /** Sends the watch's oldest waiting notification; a refused one empties its queue, so it cannot stall. */
    private fun sendHead(
        gattServer: BluetoothGattServer,
        device: BluetoothDevice,
        queue: ArrayDeque<Pair<BluetoothGattCharacteristic, ByteArray>>,
    ) {
        // The head stays queued while it is in flight; only onNotificationSent removes it.
        val (characteristic, value) = queue.firstOrNull() ?: return
        // After clearing, the next push sees size 2 again and restarts the sending.
        if (!notify(gattServer, device, characteristic, value)) queue.clear()
    }

    @SuppressLint("MissingPermission")
    private fun notify(
        server: BluetoothGattServer,
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ): Boolean {
        // From API 33 the value is passed directly and the returned status code is compared to
        // SUCCESS. Older versions set it on the shared characteristic object first. The false
        // argument asks for a notification, not an indication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return server.notifyCharacteristicChanged(device, characteristic, false, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            return server.notifyCharacteristicChanged(device, characteristic, false)
        }
    }

    /**
     * Handles requests from the watch. Responses go through respond(), which does nothing once the
     * server is closed.
     */
    private val callback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // Reads serve the stored snapshots by UUID; any other characteristic reads as empty.
            val full = when (characteristic.uuid) {
                WatchProtocol.NAME_UUID -> lastName
                WatchProtocol.DATA_UUID -> lastData
                else -> ByteArray(0)
            }
            // Odczyt od offsetu, zeby klient mogl pobrac dluzsza wartosc w kilku czesciach.
            val view = if (offset >= full.size) ByteArray(0) else full.copyOfRange(offset, full.size)
            // Example: with 30 bytes of data and offset 22, bytes 22 to 29 (8 bytes) are returned;
            // an offset of 30 or more returns an empty array.
            respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, view)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            // Only the first byte is used; a null or empty value, or a null from fromByte,
            // dispatches nothing. The success response is still sent.
            if (characteristic.uuid == WatchProtocol.COMMAND_UUID) {
                value?.firstOrNull()?.let { WatchCommand.fromByte(it) }?.let(onCommand)
            }
            if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            // Any value other than exactly ENABLE_NOTIFICATION_VALUE counts as disabling,
            // including null and the indication value.
            if (descriptor.uuid == WatchProtocol.CCCD_UUID) {
                val enabled = value != null && value.contentEquals(
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                )
                if (enabled) {
                    subscribers.add(device)
                    connectedDeviceName = safeName(device)
                    // Emitted on every enabling write, including a watch's second CCCD write, so
                    // listeners can see CONNECTED more than once.
                    onState(WatchLinkState.CONNECTED)
                } else {
                    subscribers.remove(device)
                    if (subscribers.isEmpty()) {
                        connectedDeviceName = null
                        onState(WatchLinkState.ADVERTISING)
                    }
                }
            }
            // The response is sent before any notification is queued for this device.
            if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            // Nowy subskrybent od razu dostaje biezacy stan.
            if (subscribers.contains(device)) push(device)
        }

        override fun onDescriptorReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor,
        ) {
            // Reports the device's single shared subscription, so both CCCDs read the same value.
            val value = if (subscribers.contains(device)) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }

        // The status is not checked: the head is removed either way and the next item sent.
        // Example: once the name is reported sent, the data goes out; once the data is reported,
        // the queue is empty and sendHead returns.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            val gattServer = server ?: return
            // A queue removed by close, disconnect or a permission failure means there is nothing
            // left to continue.
            val queue = outbox[device] ?: return
            synchronized(queue) {
                queue.removeFirstOrNull()
                sendHead(gattServer, device, queue)
            }
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // A connection alone changes nothing here; a device only counts once it writes a CCCD.
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                subscribers.remove(device)
                outbox.remove(device)
                if (subscribers.isEmpty()) {
                    connectedDeviceName = null
                    // After close() the server is null, so OFF is reported; while the server is
                    // open, ADVERTISING is reported.
                    onState(if (isRunning) WatchLinkState.ADVERTISING else WatchLinkState.OFF)
                }
            }
        }

        @SuppressLint("MissingPermission")
        private fun respond(
            device: BluetoothDevice,
            requestId: Int,
            status: Int,
            offset: Int,
            value: ByteArray?,
        ) {
            try {
                server?.sendResponse(device, requestId, status, offset, value)
            } catch (e: SecurityException) {
                Log.w(TAG, "brak uprawnienia do odpowiedzi GATT", e)
            }
        }

        // A null name or a permission failure both fall back to the hardware address.
        @SuppressLint("MissingPermission")
        private fun safeName(device: BluetoothDevice): String =
            try { device.name ?: device.address } catch (_: SecurityException) { device.address }
    }

    /**
     * A timeout of 0 keeps advertising until stopped. The service UUID goes in the advertisement
     * and the device name in the scan response. Returning true only means the request was issued.
     */
    private fun startAdvertising(): Boolean {
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false) // nazwa idzie w scan response
            .addServiceUuid(ParcelUuid(WatchProtocol.SERVICE_UUID))
            .build()
        val scanResponse = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .build()
        try {
            advertiser?.startAdvertising(settings, data, scanResponse, advertiseCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, "brak uprawnienia do rozglaszania", e)
            close()
            onState(WatchLinkState.UNAVAILABLE)
            return false
        }
        return true
    }

    /**
     * A rejected start tears down the whole server; the error code is only logged.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "rozglaszanie odrzucone, kod $errorCode")
            close()
            onState(WatchLinkState.UNAVAILABLE)
        }
    }

    private companion object {
        const val TAG = "BelsaRen/WatchGatt"
    }
}
