/*
 * Plays a rangefinder unit against the plug-in through Robolectric's Bluetooth shadows. The
 * Rangefinder helper advertises a network id, serves a GATT service when answer() is called, and
 * records whatever the plug-in writes to its frame characteristic. It sends frames sealed with its
 * current key, either as notifications or as write requests to the phone's GATT server that
 * PhoneServer captures. Tests advertise before the tab opens so the scan finds the unit, and call
 * answer() after each connection the plug-in opens. The key follows the network: DEFAULT_KEY
 * before the takeover, the identity's networkKey after. Every step idles the main looper so
 * callbacks have run before the assertions.
 */
package com.belsaren.plugin

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import com.atakmap.android.maps.Marker
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.vortex.VortexCrypto
import com.belsaren.plugin.vortex.VortexFrame
import com.belsaren.plugin.vortex.VortexIdentity
import com.belsaren.plugin.vortex.VortexLink
import com.belsaren.plugin.vortex.VortexMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import kotlin.math.cos

/**
 * The Vortex rangefinder, played through Robolectric's Bluetooth shadows with frames sealed by
 * the project's VortexCrypto: from the manual target dialog's tab (one shot becomes the target)
 * and from the bulk-add dialog (several shots become OP targets).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN, shadows = [RangeFinderSectionTest.PhoneServer::class])
class RangeFinderSectionTest {
    /**
     * Own position; the manual target tab measures from it.
     */
    private val self = GeoPoint(52.2, 21.0)

    /** A unit: it advertises its network, answers the plug-in's connection and sends frames. */
    private class Rangefinder(host: ExampleHost) {
        private val adapter = host.activity.getSystemService(BluetoothManager::class.java).adapter
        // The tests expect this address shown as 001122334455 in the status line. mac holds the
        // same bytes reversed.
        val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")

        /** The address as the unit gives it, least significant byte first. */
        val mac = byteArrayOf(0x55, 0x44, 0x33, 0x22, 0x11, 0x00)
        private val service = BluetoothGattService(VortexLink.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Collects every value the plug-in sets on the frame characteristic as one stream, so a
        // frame split over several writes reads back whole.
        val written = ByteArrayOutputStream()
        val frames = object : BluetoothGattCharacteristic(VortexLink.FRAME_UUID,
            PROPERTY_NOTIFY or PROPERTY_WRITE, PERMISSION_WRITE) {
            @Deprecated("the shadow's write sets the value")
            override fun setValue(value: ByteArray?): Boolean {
                // Null values are not recorded.
                value?.let(written::write)
                @Suppress("DEPRECATION")
                return super.setValue(value)
            }
        }
        // Seals outgoing frames. It starts as DEFAULT_KEY, and tests switch it to the network key
        // once the unit belongs to the plug-in's network.
        var key: ByteArray = VortexCrypto.DEFAULT_KEY
        // Set only by answer(), so notify() before any answer() throws
        // UninitializedPropertyAccessException.
        lateinit var gatt: BluetoothGatt
        // Incremented before each seal, so the first frame is built with 1 and each later frame
        // with the next number.
        private var counter = 0

        init {
            // The adapter must be enabled for scanning. The name appears in the plug-in's
            // "Connected:" line.
            shadowOf(adapter).setEnabled(true)
            shadowOf(device).setName("Vortex Impact")
            // Read-only characteristic holding mac.
            service.addCharacteristic(BluetoothGattCharacteristic(VortexLink.ADDRESS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).also {
                @Suppress("DEPRECATION")
                it.value = mac
            })
            // The CCCD lets the plug-in switch notifications on for frames.
            frames.addDescriptor(BluetoothGattDescriptor(VortexLink.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(frames)
        }

        /** Flags, then the manufacturer data: company id 0xFFFF, network id, device type 1. */
        fun advertise(networkId: Int) {
            // The network id goes high byte first: for example, 0x1234 becomes 0x12 then 0x34. The
            // scan result reports RSSI -50 and timestamp 0.
            val record = byteArrayOf(2, 0x01, 0x06, 7, -1, -1, -1, (networkId shr 8).toByte(), networkId.toByte(), 0, 1)
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0))
        }

        /** Answers the connection the plug-in opened last. */
        fun answer() {
            // Idling first lets the plug-in's connect call happen, so last() is the newest
            // connection. The closing idle runs discovery and subscription callbacks.
            ExampleHost.idle()
            gatt = shadowOf(device).bluetoothGatts.last()
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(frames)
            shadowOf(gatt).notifyConnection(device.address)
            ExampleHost.idle()
        }

        // counter is bumped before building, so every frame carries a fresh number.
        fun sealed(topic: String, payload: String): ByteArray =
            VortexFrame.build(key, mac, ++counter, VortexMessage.buildPublish(topic, payload))

        // Double interpolation writes e.g. 650.0, so the payload keeps decimal numbers.
        fun measurement(range: Double, direction: Double, angle: Double) =
            sealed(VortexLink.TOPIC_MEASUREMENT, "{\"range\":$range,\"direction\":$direction,\"angle\":$angle}")

        /** Sends [frame] as notifications of at most 20 bytes. */
        fun notify(frame: ByteArray) = frame.toList().chunked(VortexLink.CHUNK_SIZE).forEach {
            // Chunks go in order, each followed by an idle, so the plug-in reassembles them one by
            // one. For example, a 45-byte frame is sent as 20, 20 and 5 bytes.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, frames, it.toByteArray())
            ExampleHost.idle()
        }

        /** Writes [frame] to the phone's GATT server instead. */
        fun write(frame: ByteArray) = frame.toList().chunked(VortexLink.CHUNK_SIZE).forEachIndexed { index, chunk ->
            PhoneServer.opened!!.notifyOnCharacteristicWriteRequest(device, index, frames, false, true, 0, chunk.toByteArray())
            ExampleHost.idle()
        }
    }

    /** The phone's GATT server, as the unit reaches it. */
    @Implements(BluetoothGattServer::class)
    class PhoneServer : ShadowBluetoothGattServer() {
        override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
            // Records this shadow once the plug-in installs its callback. The companion keeps it
            // reachable from Rangefinder.write.
            super.setGattServerCallback(callback)
            opened = this
        }

        companion object {
            var opened: PhoneServer? = null
        }
    }

    /**
     * Grants both runtime permissions the tab checks for.
     */
    private fun ExampleHost.grantBluetooth() =
        shadowOf(activity).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Built over the plug-in's own preferences, so networkId and networkKey are the ones the
     * plug-in uses.
     */
    private fun ExampleHost.identity() = VortexIdentity(PrefsVortexIdentityStore(plugin.sharedPrefs()!!))

    private fun Dialog.texts(): List<String> =
        views(window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun Dialog.press(label: String) {
        // Only shown buttons count, because hidden ones may carry the same label.
        views(window!!.decorView).filterIsInstance<Button>().first { it.isShown && it.text.toString() == label }.performClick()
        ExampleHost.idle()
    }

    private fun confirmLatest() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ExampleHost.idle()
    }

    /** Opens the manual target dialog on its rangefinder tab. */
    private fun ExampleHost.rangefinderTab(): Dialog {
        // Set before opening, so measurements are placed from `self`.
        plugin.mapView!!.selfMarker.point = self
        pressToolbarItem()
        press("btnBcTabTargets")
        press("btnManualTarget")
        // Returns the manual target dialog itself, already switched to its Rangefinder tab.
        return ShadowDialog.getLatestDialog().also { it.press("Rangefinder") }
    }

    /** Places the OP and opens the rangefinder from the bulk-add dialog, connected to a unit of our network. */
    private fun ExampleHost.opRangefinder(unit: Rangefinder, op: GeoPoint): Dialog {
        grantBluetooth()
        // The unit is already in our network and seals with our key, so no takeover is asked.
        unit.advertise(identity().networkId)
        unit.key = identity().networkKey()
        pressToolbarItem()
        plugin.placeOp(op)
        // Placing the OP leaves a dialog open, and it is dismissed here so the later presses reach
        // the pane.
        ShadowDialog.getLatestDialog().dismiss()
        press("btnAddTargets")
        ShadowDialog.getLatestDialog().press("Rangefinder")
        unit.answer()
        // After answer() the latest dialog is the rangefinder's.
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun rangefinderTabTakesOverANewUnitAndItsFirstMeasurementBecomesTheTarget() {
        val host = ExampleHost.start()
        host.grantBluetooth()
        val identity = host.identity()
        val unit = Rangefinder(host)
        // Adding 1 modulo 0x10000 always gives a different 16-bit id; for example, 0xFFFF becomes
        // 0.
        unit.advertise((identity.networkId + 1) % 0x10000)
        val dialog = host.rangefinderTab()

        // A unit of another network is taken over once confirmed; it comes back in ours.
        assertTrue(host.plugin.textContext()!!.getString(R.string.bc_rf_takeover_message) in ShadowDialog.getLatestDialog().texts())
        // The unit re-advertises in our network before the takeover is confirmed, so the plug-in's
        // next scan finds it there.
        unit.advertise(identity.networkId)
        confirmLatest()
        unit.answer()
        // The takeover frame is sealed with the default key, and it publishes our network id and
        // hex key on the network topic.
        val takeover = VortexFrame(unit.written.toByteArray())
        assertTrue(takeover.checkMic(VortexCrypto.DEFAULT_KEY, unit.mac))
        val message = VortexMessage.parse(takeover.decrypt(VortexCrypto.DEFAULT_KEY, unit.mac))!!
        assertEquals(VortexLink.TOPIC_NETWORK, message.topic)
        assertEquals("{\"id\":${identity.networkId},\"key\":\"${VortexCrypto.toHex(identity.networkKey())}\"}", message.payload)
        // The provisioning connection is kept, the unit switches to our key, and a new connection
        // is answered. The first one must then be closed.
        val provisioning = unit.gatt
        unit.key = identity.networkKey()
        unit.answer()
        assertTrue(shadowOf(provisioning).isClosed)
        unit.notify(unit.sealed(VortexLink.TOPIC_BATTERY, "87"))
        assertTrue(dialog.texts().any { it.startsWith("Connected: Vortex Impact (001122334455), battery 87%") })

        // The single shot becomes the target, measured from the own position; the dialog closes.
        unit.notify(unit.measurement(650.0, 275.0, 2.0))
        assertFalse(dialog.isShowing)
        // The shot is slanted 2°, so the target is placed at the horizontal distance: 650 × cos 2°
        // ≈ 649.6 m along 275°.
        val horizontal = 650.0 * cos(Math.toRadians(2.0))
        val marker = host.plugin.mapView!!.rootGroup.b(BelsaRenPluginKt.TARGET_TAB_MARKER_UID) as Marker
        assertTrue(GeoCalculations.distanceTo(GeoCalculations.pointAtDistance(self, 275.0, horizontal), marker.point) < 0.01)
        assertEquals(BelsaRenPluginKt.SOURCE_RANGEFINDER, marker.getMetaString(BelsaRenPluginKt.META_SOURCE, null))
        // The distance field shows the horizontal distance formatted by the plug-in to one place,
        // and the azimuth shows "275".
        assertEquals(listOf(host.plugin.fmt(horizontal, 1), "275"), listOf(host.text("etDistance"), host.text("etTargetAzimuth")))
        assertTrue(shadowOf(unit.gatt).isClosed)
    }

    @Test
    fun bulkAddRangefinderMeasurementsBecomeOpTargetsMeasuredFromTheOp() {
        val host = ExampleHost.start()
        val unit = Rangefinder(host)
        val op = GeoPoint(52.2, 21.0)
        val dialog = host.opRangefinder(unit, op)
        assertTrue(dialog.texts().any { it.startsWith("Connected: Vortex Impact (001122334455)") })

        unit.notify(unit.measurement(500.0, 90.0, 0.0))
        // The second measurement arrives via the server path, so both paths feed the same list. It
        // is slanted −3°, giving 800 × cos 3° ≈ 798.9 m horizontal, while the list shows the raw
        // 800.0.
        unit.write(unit.measurement(800.0, 180.0, -3.0))
        assertTrue(dialog.texts().containsAll(listOf("500.0", "800.0", "90 E", "180 S")))
        // Confirming adds both as OP targets T1 and T2 in arrival order.
        confirmLatest()

        assertEquals("Targets added from the rangefinder: 2", ShadowToast.getTextOfLatestToast())
        val targets = host.plugin.opTargets
        assertEquals(listOf("T1", "T2"), targets.map { it.name })
        val expected = listOf(GeoCalculations.pointAtDistance(op, 90.0, 500.0),
            GeoCalculations.pointAtDistance(op, 180.0, 800.0 * cos(Math.toRadians(3.0))))
        targets.zip(expected).forEach { (target, point) ->
            assertTrue(GeoCalculations.distanceTo(point, target.point) < 2.0)
            assertEquals(BelsaRenPluginKt.SOURCE_RANGEFINDER, target.marker.getMetaString(BelsaRenPluginKt.META_SOURCE, null))
        }
    }

    @Test
    fun framesWithABadMicOrCutShortAreDropped() {
        val host = ExampleHost.start()
        val unit = Rangefinder(host)
        val dialog = host.opRangefinder(unit, GeoPoint(52.2, 21.0))

        // A MIC that does not match the frame; then a frame whose second chunk never comes.
        unit.notify(unit.measurement(500.0, 90.0, 0.0).also { it[8] = (it[8] + 1).toByte() })
        // Only the first chunk of this frame is sent. A whole frame sent afterwards is still
        // accepted, so the cut-off frame does not block later ones.
        unit.notify(unit.measurement(650.0, 90.0, 0.0).copyOf(VortexLink.CHUNK_SIZE))
        unit.notify(unit.measurement(800.0, 90.0, 0.0))
        val texts = dialog.texts()
        assertTrue("800.0" in texts)
        assertFalse("500.0" in texts || "650.0" in texts)
    }

    @Test
    fun withoutItsPermissionsOrWithBluetoothOffTheTabSaysWhy() {
        val host = ExampleHost.start()
        val adapter = host.activity.getSystemService(BluetoothManager::class.java).adapter
        // Bluetooth is on but permissions are missing, so the tab reports the permission error
        // first.
        shadowOf(adapter).setEnabled(true)
        val dialog = host.rangefinderTab()
        assertTrue("Error: Allow Bluetooth scanning (nearby devices), then tap Retry" in dialog.texts())

        host.grantBluetooth()
        shadowOf(adapter).setEnabled(false)
        // Retry rechecks with permissions granted and now finds Bluetooth off.
        dialog.press("Retry")
        assertTrue("Bluetooth is off." in dialog.texts())
    }
}
