package com.belsaren.plugin.vortex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.belsaren.plugin.R
import com.belsaren.plugin.enableNotifications
import com.belsaren.plugin.writeChunk
import java.util.UUID

/**
 * Bluetooth LE link to a Vortex rangefinder: it scans for the units' advertisements, connects to
 * the one chosen, reads its address, turns on its notifications and turns the frames it sends into
 * measurements and battery levels; it also sends the takeover that moves a unit into this phone's
 * network. Every callback reaches [listener] on the main thread.
 *
 * The tree holds no GATT identifiers, topic names or takeover payload of the unit, so these are
 * decided here (the UUIDs are this project's own, not the maker's):
 * - a unit advertises manufacturer data under [VortexAdvertisement.MANUFACTURER_ID]: after the two
 *   company-id bytes its network id and device type ([VortexAdvertisement.parse]);
 * - its GATT service [SERVICE_UUID] holds [ADDRESS_UUID] (read: its 6-byte address, least
 *   significant byte first, which the frames' MIC and keystream take) and [FRAME_UUID] (notify:
 *   [VortexFrame]s from the unit; write: frames to it, in chunks of at most [CHUNK_SIZE] bytes);
 * - the phone's GATT server offers the same service with [FRAME_UUID] (write), where the connected
 *   unit may write its frames instead of notifying them;
 * - a frame holds a [VortexMessage]: a PUBLISH on [TOPIC_MEASUREMENT] carries a
 *   [VortexMeasurement] report, one on [TOPIC_BATTERY] the battery percent as a plain number; the
 *   takeover is a PUBLISH on [TOPIC_NETWORK] of `{"id":<network id>,"key":"<network key, hex>"}`,
 *   sealed with the key of the connection (the default key while a unit is taken over).
 */
@SuppressLint("MissingPermission")
class VortexLink(
    private val activity: Activity,
    private val identity: VortexIdentity,
    private val listener: Listener,
    private val textContext: Context,
) {

    /** What the link reports; every call comes on the main thread. */
    interface Listener {
        fun onStatus(message: String)
        fun onDeviceFound(device: BluetoothDevice, advertisement: VortexAdvertisement)
        fun onConnected(deviceName: String, networkAddress: String)
        /** Notifications are on: the unit's frames arrive and frames can be sent. */
        fun onReady()
        fun onMeasurement(measurement: VortexMeasurement)
        fun onBattery(level: Int)
        fun onBluetoothOff()
        fun onDisconnected()
        fun onError(message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private var scanner: BluetoothLeScanner? = null
    private var server: BluetoothGattServer? = null
    private var gatt: BluetoothGatt? = null
    private var device: BluetoothDevice? = null
    /**
     * Frames are sealed with this key until connect() sets the one for that unit.
     */
    private var key: ByteArray = VortexCrypto.DEFAULT_KEY

    /** The connected unit's address as it sends it, null until read. */
    private var address: ByteArray? = null
    private var frameCharacteristic: BluetoothGattCharacteristic? = null

    /** The frame whose chunks are still coming. */
    private var partialFrame: VortexFrame? = null
    /**
     * Raised before each send, so the first frame is 1; closeGatt never resets it, so it counts on
     * across connections.
     */
    private var sentFrames = 0

    /** Chunks waiting to be written; one write at a time. */
    private val writes = ArrayDeque<ByteArray>()
    private var writing = false

    /** Set by [restartScan] while frames are still being sent: the scan starts when they are out. */
    private var scanAfterSending = false
    /**
     * Fires when a written chunk gets no confirmation within SEND_TIMEOUT_MS; fail() then ends the
     * connection.
     */
    private val sendTimeout = Runnable { fail(R.string.bc_vortex_err_send_timeout) }

    /** Opens the phone's GATT server (once) and scans for units. */
    fun startServerAndScan() {
        val adapter = manager?.adapter ?: return fail(R.string.bc_vortex_err_no_bluetooth)
        // Bluetooth being off is reported as such, not as an error.
        if (!adapter.isEnabled) return listener.onBluetoothOff()
        // permitted() only asks; scanning starts on a later call once everything is granted.
        if (!permitted()) return
        // Opened once and kept until stop(), even across new connections.
        if (server == null) {
            server = manager.openGattServer(activity, serverCallback)?.also { it.addService(serverService()) }
                ?: return fail(R.string.bc_vortex_err_gatt_server)
        }
        startScan()
    }

    /** Closes the connection and the server and stops scanning. */
    fun stop() {
        stopScan()
        closeGatt()
        server?.close()
        server = null
    }

    /** Scans again (after the takeover: the unit comes back in this phone's network). */
    fun restartScan() {
        stopScan()
        // stopScan() above clears scanAfterSending, so the flag must be set after it. writeNext()
        // starts the scan once the queue is empty.
        if (writing) scanAfterSending = true else startScan()
    }

    /** Connects to [device], whose frames are sealed with [key]; scanning stops. */
    fun connect(device: BluetoothDevice, key: ByteArray) {
        stopScan()
        // Clears the old connection's address, queue and partial frame; once `gatt` is replaced,
        // the old connection's callbacks fail the `connection == gatt` check.
        closeGatt()
        this.device = device
        this.key = key
        // autoConnect false: a direct connection attempt.
        gatt = device.connectGatt(activity, false, gattCallback)
    }

    /** Sends the unit this phone's network id and key. */
    fun sendTakeover() {
        // For example {"id":4660,"key":"<32 hex characters>"}; the id is written in decimal.
        val payload = "{\"id\":${identity.networkId},\"key\":\"${VortexCrypto.toHex(identity.networkKey())}\"}"
        // send() does nothing until the unit's address has been read.
        send(VortexMessage.buildPublish(TOPIC_NETWORK, payload))
    }

    /** Drops the connection without reporting it. */
    fun disconnect() = closeGatt()

    private fun permitted(): Boolean {
        val needed = when {
            // From Android 12 scanning and connecting have their own permissions; from 6 to 11 a
            // BLE scan needs fine location.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
            else -> emptyList()
        }
        val missing = needed.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true
        // The request does not wait for an answer, so this call fails now and the user must start
        // again.
        activity.requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST)
        // The connect message only when that is the sole permission not granted; any other case
        // names scanning.
        fail(if (Manifest.permission.BLUETOOTH_CONNECT in missing && missing.size == 1) {
            R.string.bc_vortex_err_perm_connect
        } else {
            R.string.bc_vortex_err_perm_scan
        })
        return false
    }

    private fun startScan() {
        val found = manager?.adapter?.bluetoothLeScanner ?: return fail(R.string.bc_vortex_err_no_scanner)
        scanner = found
        // No filters: every advertisement arrives, and onScanResult keeps only those with the
        // Vortex manufacturer data.
        found.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
    }

    private fun stopScan() {
        scanAfterSending = false
        val running = scanner ?: return
        // Cleared first, so results posted before the stop are dropped on the main thread.
        scanner = null
        try {
            running.stopScan(scanCallback)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "scan not stopped: the adapter is off", e)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val data = result.scanRecord?.getManufacturerSpecificData(VortexAdvertisement.MANUFACTURER_ID) ?: return
            // Android returns the manufacturer data without its company id; the id is put back so
            // parse sees the whole field.
            val advertisement = VortexAdvertisement.parse(COMPANY_ID_BYTES + data) ?: return
            main.post { if (scanner != null) listener.onDeviceFound(result.device, advertisement) }
        }

        override fun onScanFailed(errorCode: Int) {
            main.post { fail(R.string.bc_vortex_err_scan_failed, errorCode) }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(connection: BluetoothGatt, status: Int, newState: Int) {
            // GATT callbacks come on a binder thread; everything is moved to the main thread, and
            // events of a closed or replaced connection are dropped there.
            main.post { if (connection == gatt) onConnectionState(connection, newState) }
        }

        override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
            main.post { if (connection == gatt) onServices(connection, status) }
        }

        override fun onCharacteristicRead(
            connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int,
        ) {
            main.post { if (connection == gatt) onAddress(connection, value, status) }
        }

        /** Before Android 13 the value comes in the characteristic. */
        @Deprecated("Android 13 calls the form with the value")
        override fun onCharacteristicRead(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf()
            main.post { if (connection == gatt) onAddress(connection, value, status) }
        }

        override fun onDescriptorWrite(connection: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            main.post { if (connection == gatt) onSubscribed(status) }
        }

        override fun onCharacteristicWrite(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            main.post { if (connection == gatt) onWritten(status) }
        }

        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            main.post { if (connection == gatt) receive(value) }
        }

        /** Before Android 13 the value comes in the characteristic. */
        @Deprecated("Android 13 calls the form with the value")
        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf() ?: return
            main.post { if (connection == gatt) receive(value) }
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            writer: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            // Answered at once on the binder thread; only the frame handling moves to the main
            // thread.
            if (responseNeeded) server?.sendResponse(writer, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            val from = writer.address
            // Only the connected unit's writes to the frame characteristic are taken.
            main.post { if (from == device?.address && characteristic.uuid == FRAME_UUID) receive(value) }
        }
    }

    private fun serverService() = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(
            FRAME_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
        ))
    }

    private fun onConnectionState(connection: BluetoothGatt, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                listener.onStatus(textContext.getString(R.string.bc_vortex_status_connected, deviceName()))
                // false means the discovery never started, so no callback will come.
                if (!connection.discoverServices()) fail(R.string.bc_vortex_err_discovery, BluetoothGatt.GATT_FAILURE)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // closeGatt() itself never reports, so the loss is reported here.
                closeGatt()
                listener.onDisconnected()
            }
        }
    }

    /** Finds the unit's service and reads its address. */
    private fun onServices(connection: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return fail(R.string.bc_vortex_err_discovery, status)
        val service = connection.getService(SERVICE_UUID) ?: return fail(R.string.bc_vortex_err_no_service)
        val addressCharacteristic = service.getCharacteristic(ADDRESS_UUID) ?: return fail(R.string.bc_vortex_err_no_address)
        // Kept before the read, so onAddress finds it.
        frameCharacteristic = service.getCharacteristic(FRAME_UUID) ?: return fail(R.string.bc_vortex_err_no_characteristic)
        if (!connection.readCharacteristic(addressCharacteristic)) fail(R.string.bc_vortex_err_address_read)
    }

    /** Keeps the address the frames are sealed with, then turns on the frame notifications. */
    private fun onAddress(connection: BluetoothGatt, value: ByteArray?, status: Int) {
        // Frames are sealed with this address, so without it the link cannot go on.
        if (status != BluetoothGatt.GATT_SUCCESS || value == null) return fail(R.string.bc_vortex_err_address_read)
        if (value.size != ADDRESS_SIZE) return fail(R.string.bc_vortex_err_address_length, value.size)
        address = value
        val networkAddress = VortexCrypto.networkAddress(value)
        listener.onStatus(textContext.getString(R.string.bc_vortex_status_address, networkAddress))
        listener.onConnected(deviceName(), networkAddress)
        val frames = frameCharacteristic ?: return
        val cccd = frames.getDescriptor(CCCD_UUID)
        // Left to right: local notification, then the CCCD write. onReady waits for the write's
        // callback in onSubscribed.
        if (!connection.setCharacteristicNotification(frames, true) || cccd == null || !connection.enableNotifications(cccd)) {
            fail(R.string.bc_vortex_err_notify)
        }
    }

    private fun onSubscribed(status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return fail(R.string.bc_vortex_err_subscribe, status)
        listener.onReady()
    }

    /**
     * Collects a frame from its chunks; a complete one whose MIC holds is opened and its message
     * handed on. A chunk that starts a frame drops the one still incomplete.
     */
    private fun receive(chunk: ByteArray) {
        // A chunk that neither starts a frame nor follows one is dropped.
        val frame = if (VortexFrame.startsFrame(chunk)) VortexFrame(chunk) else partialFrame?.apply { add(chunk) } ?: return
        if (!frame.isComplete()) {
            partialFrame = frame
            return
        }
        // Cleared before the checks, so a bad frame is not kept either.
        partialFrame = null
        // Before the address is read no MIC can be checked, so the frame is dropped.
        val mac = address ?: return
        if (!frame.checkMic(key, mac)) {
            Log.w(TAG, "frame ${frame.frameCounter} dropped: its MIC does not match")
            return
        }
        val message = VortexMessage.parse(frame.decrypt(key, mac)) ?: return
        // Only PUBLISH messages carry data; other kinds are ignored, as are unknown topics.
        if (!message.isPublish) return
        when (message.topic) {
            TOPIC_MEASUREMENT -> VortexMeasurement.fromPayload(message.payload)?.let(listener::onMeasurement)
            // The percent may come with spaces: " 85 " gives 85; text that is no integer is
            // ignored.
            TOPIC_BATTERY -> message.payload?.trim()?.toIntOrNull()?.let(listener::onBattery)
        }
    }

    /** Seals [message] into the next frame and queues its chunks. */
    private fun send(message: ByteArray) {
        val mac = address ?: return
        val frame = VortexFrame.build(key, mac, ++sentFrames, message)
        // A 45-byte frame goes out as chunks of 20, 20 and 5 bytes.
        for (start in frame.indices step CHUNK_SIZE) writes.addLast(frame.copyOfRange(start, minOf(start + CHUNK_SIZE, frame.size)))
        // While a write is running, onWritten() picks up the queued chunks.
        if (!writing) writeNext()
    }

    private fun onWritten(status: Int) {
        // A failed chunk ends the connection and drops the rest of the frame.
        if (status != BluetoothGatt.GATT_SUCCESS) return fail(R.string.bc_vortex_err_send_status, status)
        writeNext()
    }

    /** Writes the next chunk; with none left, a scan asked for meanwhile starts. */
    private fun writeNext() {
        // One timeout per chunk: removed here and set again after each write.
        main.removeCallbacks(sendTimeout)
        val connection = gatt
        val characteristic = frameCharacteristic
        val chunk = writes.removeFirstOrNull()
        // With no connection, the remaining chunks belong to no one and are dropped.
        if (connection == null || characteristic == null || chunk == null) {
            writing = false
            writes.clear()
            if (scanAfterSending) {
                scanAfterSending = false
                startScan()
            }
            return
        }
        writing = true
        val status = connection.writeChunk(characteristic, chunk)
        if (status != BluetoothStatusCodes.SUCCESS) return fail(R.string.bc_vortex_err_send_status, status)
        main.postDelayed(sendTimeout, SEND_TIMEOUT_MS)
    }

    /** Ends the connection, if any, without reporting it. */
    private fun closeGatt() {
        main.removeCallbacks(sendTimeout)
        writes.clear()
        writing = false
        // Disconnects, then closes; with close() no disconnect callback follows, so nothing is
        // reported.
        gatt?.let {
            it.disconnect()
            it.close()
        }
        gatt = null
        address = null
        frameCharacteristic = null
        partialFrame = null
    }

    /** Closes the connection and reports the error [resId] says. */
    private fun fail(resId: Int, vararg args: Any) {
        closeGatt()
        listener.onError(textContext.getString(resId, *args))
    }

    /**
     * Falls back to the MAC address when the unit gives no name; empty with no device.
     */
    private fun deviceName(): String = device?.let { it.name ?: it.address }.orEmpty()



    companion object {
        private const val TAG = "BelsaRen.Vortex"

        val SERVICE_UUID: UUID = UUID.fromString("564f5254-4558-0000-8000-42454c534152")

        /** The unit's 6-byte address (read). */
        val ADDRESS_UUID: UUID = UUID.fromString("564f5254-4558-0001-8000-42454c534152")

        /** Frames from the unit (notify), frames to it (write). */
        val FRAME_UUID: UUID = UUID.fromString("564f5254-4558-0002-8000-42454c534152")

        // The standard Client Characteristic Configuration descriptor (0x2902), which turns
        // notifications on.
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        const val TOPIC_MEASUREMENT = "measurement"
        const val TOPIC_BATTERY = "battery"
        const val TOPIC_NETWORK = "network"

        /** Bytes per write: the payload of the smallest ATT MTU (23 less the 3-byte header). */
        const val CHUNK_SIZE = 20
        const val ADDRESS_SIZE = 6
        private const val SEND_TIMEOUT_MS = 5_000L
        // The request code passed with requestPermissions.
        private const val PERMISSION_REQUEST = 9712

        /** [VortexAdvertisement.MANUFACTURER_ID] as it leads the manufacturer data (little-endian). */
        private val COMPANY_ID_BYTES = byteArrayOf(
            (VortexAdvertisement.MANUFACTURER_ID and 0xFF).toByte(),
            (VortexAdvertisement.MANUFACTURER_ID shr 8).toByte(),
        )
    }
}
