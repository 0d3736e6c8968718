package com.belsaren.plugin.kestrel

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.atakmap.android.bluetooth.j
import com.belsaren.plugin.enableNotifications
import com.belsaren.plugin.kestrel.serviceport.FrameDecoder
import com.belsaren.plugin.kestrel.serviceport.ServicePortFraming
import com.belsaren.plugin.kestrel.serviceport.ServicePortPackets
import com.belsaren.plugin.writeChunk
import java.util.UUID

/**
 * GATT client of a Kestrel meter with LiNK, handed to ATAK's Bluetooth manager: it takes the meter
 * from ATAK's scan, connects, subscribes to the meter's notifications and decodes them, and writes
 * the service port's commands. Every GATT operation runs on the main thread, one at a time from a
 * queue; closing waits until the queue is empty and ends in [KestrelConnectionState.DISCONNECTED],
 * also when no meter was connected yet (scanning).
 *
 * The tree holds no Kestrel GATT identifiers, no rule for recognising a meter in a scan and none for
 * telling the inbound streams apart, so these rules are decided here (the UUIDs are this project's
 * own, not the maker's):
 * - a scan result is the meter when its address is the one last connected (`pref_kestrel_address`,
 *   [savedAddress]) or its advertisement lists [SERVICE_UUID];
 * - each stream has its own characteristic of [SERVICE_UUID]: realtime samples on [REALTIME_UUID]
 *   ([LinkPacketParser.decodeRealtime]), supplements on [SUPPLEMENT_UUID]
 *   ([LinkPacketParser.decodeSupplement]; their density altitude goes into the samples that follow),
 *   and the service port on [SERVICE_PORT_UUID]: notified bytes go through [FrameDecoder] and
 *   [ServicePortPackets.decodePacket] (text packets are the sentences), and commands are written
 *   there framed by [ServicePortPackets.encodeCommand] and [ServicePortFraming.encodeFrame], in
 *   chunks of at most [CHUNK_SIZE] bytes.
 */
@SuppressLint("MissingPermission")
class KestrelBleHandler(
    private val context: Context,
    private val savedAddress: () -> String?,
    private val onSample: (KestrelWeatherSample) -> Unit,
    private val onServiceSentence: (String) -> Unit,
    private val onState: (KestrelConnectionState) -> Unit,
) : j.BluetoothLEHandler {

    /**
     * GATT callbacks arrive off the main thread; posting here keeps all state below on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var device: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    private var servicePort: BluetoothGattCharacteristic? = null

    /** GATT operations waiting; each returns whether it started. */
    private val operations = ArrayDeque<() -> Boolean>()
    /**
     * True from an operation's start until its completion callback; GATT runs one operation at a
     * time.
     */
    private var busy = false

    /** Closed by the source: scan results are declined until the next scan starts. */
    private var closed = false

    /** A close waits for the queue to empty. */
    private var closing = false

    /** Density altitude of the last supplement, merged into the samples that follow. */
    private var densityAltitudeM: Double? = null
    /**
     * Holds partial frames across notifications; reset on each new connection.
     */
    private val frames = FrameDecoder()

    override fun onScanStarted() {
        // A new scan reopens a handler closed by closeAfterFlush.
        closed = false
    }

    override fun onScanResult(result: ScanResult): Boolean {
        // Declined while closed or connected, so another scan result cannot replace the connected
        // meter.
        if (closed || gatt != null) return false
        val found = result.device
        // With no saved address only the advertised service matches.
        val isMeter = found.address == savedAddress() ||
            result.scanRecord?.serviceUuids?.contains(ParcelUuid(SERVICE_UUID)) == true
        if (isMeter) device = found
        return isMeter
    }

    override fun connect() {
        val meter = device ?: return
        // No connect without a scanned meter, after a close, or while a connection exists.
        if (closed || gatt != null) return
        // A direct connection, not autoConnect.
        gatt = meter.connectGatt(context, false, callback)
    }

    /** The meter taken from the scan, or null. */
    override fun c(): BluetoothDevice? = device

    /** Queues [sentence] for the service port; dropped while no meter is connected. */
    fun sendServiceSentence(sentence: String) {
        // Dropped, not queued, until services are discovered, since servicePort is set only in
        // subscribe.
        val connection = gatt ?: return
        val characteristic = servicePort ?: return
        val frame = ServicePortFraming.encodeFrame(ServicePortPackets.encodeCommand(sentence))
        // For example a 45-byte frame goes as 20, 20 and 5 bytes, each its own queued write, in
        // order.
        for (start in frame.indices step CHUNK_SIZE) {
            val chunk = frame.copyOfRange(start, minOf(start + CHUNK_SIZE, frame.size))
            // A write that does not start counts as not started, so the queue moves on to the next
            // chunk.
            enqueue { connection.writeChunk(characteristic, chunk) == BluetoothStatusCodes.SUCCESS }
        }
    }

    /** Closes the connection once the queued writes are done. */
    fun closeAfterFlush() {
        // Set first so scan results and connects are refused from now on.
        closed = true
        // Nothing connected (still scanning): DISCONNECTED is reported at once.
        if (gatt == null) {
            finishClose()
            return
        }
        closing = true
        // While an operation runs, its callback's pump carries out the close once the queue is
        // empty.
        if (!busy) pump()
    }

    /** Closes as [closeAfterFlush]; the source has let go of this handler. */
    fun disposeAfterFlush() = closeAfterFlush()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(connection: BluetoothGatt, status: Int, newState: Int) {
            // The identity check drops callbacks from a connection already closed or replaced.
            main.post { if (connection == gatt) onConnectionState(connection, newState) }
        }

        override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
            main.post { if (connection == gatt) subscribe(connection) }
        }

        // Any completion, whatever its status, frees the queue for the next operation.
        override fun onDescriptorWrite(connection: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            main.post { if (connection == gatt) pump() }
        }

        override fun onCharacteristicWrite(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            main.post { if (connection == gatt) pump() }
        }

        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val uuid = characteristic.uuid
            main.post { if (connection == gatt) receive(uuid, value) }
        }

        /** Before Android 13 the value comes in the characteristic. */
        @Deprecated("Android 13 calls the form with the value")
        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Copied before posting, since the characteristic's value can change before the main
            // thread runs.
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf() ?: return
            val uuid = characteristic.uuid
            main.post { if (connection == gatt) receive(uuid, value) }
        }
    }

    private fun onConnectionState(connection: BluetoothGatt, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Partial frames and the previous link's density altitude must not carry into the
                // new one.
                frames.reset()
                densityAltitudeM = null
                connection.discoverServices()
            }
            // A drop ends the same way as a requested close.
            BluetoothProfile.STATE_DISCONNECTED -> finishClose()
        }
    }

    /** Turns on the three streams' notifications; the link is up but no sample has come yet. */
    private fun subscribe(connection: BluetoothGatt) {
        // A meter without the service is disconnected at once.
        val service = connection.getService(SERVICE_UUID) ?: return finishClose()
        for (uuid in listOf(REALTIME_UUID, SUPPLEMENT_UUID, SERVICE_PORT_UUID)) {
            val characteristic = service.getCharacteristic(uuid) ?: continue
            // Local delivery only; the queued descriptor write below asks the meter to send.
            connection.setCharacteristicNotification(characteristic, true)
            // Without the descriptor the meter is not asked to notify on this stream.
            val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: continue
            enqueue { connection.enableNotifications(descriptor) }
        }
        // Null when missing; sentences are then dropped.
        servicePort = service.getCharacteristic(SERVICE_PORT_UUID)
        // Reported before the descriptor writes have completed.
        onState(KestrelConnectionState.NO_DATA)
    }

    private fun receive(uuid: UUID, value: ByteArray) {
        when (uuid) {
            REALTIME_UUID -> LinkPacketParser.parseRealtime(value, System.currentTimeMillis())
                ?.let { onSample(it.copy(densityAltitudeM = densityAltitudeM)) }
            // A rejected supplement keeps the previous altitude.
            SUPPLEMENT_UUID -> (LinkPacketParser.decodeSupplement(value) as? SupplementOutcome.Accepted)
                ?.let { densityAltitudeM = it.densityAltitudeM }
            SERVICE_PORT_UUID -> for (payload in frames.feed(value)) {
                val packet = ServicePortPackets.decodePacket(payload)
                // Packets other than text are ignored.
                if (packet.type == ServicePortPackets.PACKET_TEXT) packet.text?.let(onServiceSentence)
            }
        }
    }

    private fun enqueue(operation: () -> Boolean) {
        operations.addLast(operation)
        if (!busy) pump()
    }

    /** Starts the next queued operation; with none left, a pending close is carried out. */
    private fun pump() {
        // Cleared first: this runs when the previous operation has completed.
        busy = false
        while (operations.isNotEmpty()) {
            // An operation that does not start is dropped and the next one tried, so one failure
            // never stalls the queue.
            if (operations.removeFirst()()) {
                busy = true
                return
            }
        }
        // The close waits until every queued operation has run.
        if (closing) finishClose()
    }

    /** Ends the connection (if any) and reports [KestrelConnectionState.DISCONNECTED]. */
    private fun finishClose() {
        closing = false
        // Queued writes are discarded, e.g. when the link drops mid-flush.
        operations.clear()
        busy = false
        gatt?.let {
            it.disconnect()
            it.close()
        }
        gatt = null
        servicePort = null
        // Cleared so the next connect needs a fresh scan result.
        device = null
        onState(KestrelConnectionState.DISCONNECTED)
    }



    companion object {
        /**
         * The stream UUIDs below differ from this one only in the third group.
         */
        val SERVICE_UUID: UUID = UUID.fromString("4b455354-524c-0000-8000-42454c534152")

        /** Realtime weather samples (notify). */
        val REALTIME_UUID: UUID = UUID.fromString("4b455354-524c-0001-8000-42454c534152")

        /** Supplements with the density altitude (notify). */
        val SUPPLEMENT_UUID: UUID = UUID.fromString("4b455354-524c-0002-8000-42454c534152")

        /** Service port: frames from the meter (notify), commands to it (write). */
        val SERVICE_PORT_UUID: UUID = UUID.fromString("4b455354-524c-0003-8000-42454c534152")

        /**
         * The standard Client Characteristic Configuration descriptor, written to turn
         * notifications on.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Bytes per write: the payload of the smallest ATT MTU (23 less the 3-byte header). */
        const val CHUNK_SIZE = 20
    }
}
