/*
 * Runs the watch link end to end from the settings' pairing dialog over two transports. Over
 * Bluetooth LE, the WatchSide shadow records each notification the plug-in's GATT server sends,
 * and the test plays the watch by calling the server callback. Over the companion transport, a
 * loopback ServerSocket on the adb port plays the simulator and exchanges length-prefixed MonkeyC
 * object lists. Each end-to-end test builds a pane with an OP, a rifle, wind and three targets,
 * then checks that the watch receives what plugin.watchSolutions() gives for the current target.
 * WatchSide allows one notification in flight until the main looper reports it sent, so the tests
 * idle between steps.
 */
package com.belsaren.plugin

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.garmin.WatchCompanionTransport
import com.belsaren.plugin.garmin.WatchProtocol
import com.belsaren.plugin.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import talvator.belsaren.MonkeyCObjectList
import talvator.belsaren.MonkeyCValue
import talvator.belsaren.ValueUnwrapper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket

/**
 * The watch link, started from the pairing dialog that the settings' pair button opens. The watch
 * is played through Robolectric's GATT server shadow, the Connect IQ simulator by a socket on the
 * loopback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN, shadows = [WatchSectionTest.WatchSide::class])
class WatchSectionTest {
    /**
     * The OP from which every target's distance and bearing is laid out.
     */
    private val op = GeoPoint(52.2, 21.0)

    /** Opens the pane with three targets 650, 820 and 1400 m east of the OP, in a 4 m/s wind, measured from the OP. */
    private fun open(): ExampleHost = ExampleHost.start().also { host ->
        host.pressToolbarItem()
        // Makes the OP the reference before the wind is typed, so the wind is measured from the
        // OP.
        host.view<RadioButton>("rbOpReferenceOp").performClick()
        host.type("etWindSpeed", "4")
        host.fillRifle()
        host.placeOp(mgrs(op))
        // Places targets 650, 820 and 1400 m due east (bearing 90°), each given as an MGRS string.
        host.addTargets(*listOf(650.0, 820.0, 1400.0).map { mgrs(GeoCalculations.pointAtDistance(op, 90.0, it)) }.toTypedArray())
    }

    private fun mgrs(point: GeoPoint) = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

    /** The data line of target [index] as the plug-in computes it now. */
    private fun ExampleHost.line(index: Int) = String(plugin.watchSolutions()[index].dataBytes())

    /**
     * Reads strings through the plug-in's text context, so expected labels match the dialogs;
     * throws if that context is null.
     */
    private fun ExampleHost.string(id: Int, vararg args: Any): String = plugin.textContext()!!.getString(id, *args)

    private fun AlertDialog.texts(): List<String> = views(window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Clicks the last view whose text matches, then idles so the click's effects are visible.
     */
    private fun AlertDialog.click(text: String) {
        views(window!!.decorView).last { it is TextView && it.text.toString() == text }.performClick()
        ExampleHost.idle()
    }

    /** Opens the settings' watch tab, where [choose] picks a transport first, then presses its pair button. */
    private fun ExampleHost.openPairing(choose: Int? = null) {
        press("btnBcTabTools")
        press("btnToolsSettings")
        val settings = ShadowAlertDialog.getLatestAlertDialog()!!
        settings.click(string(R.string.bc_settings_tab_watch))
        // When a transport's string id is given, its label is clicked before pairing; null keeps
        // the current transport, which the Bluetooth tests rely on.
        choose?.let { settings.click(string(it)) }
        settings.click(string(R.string.bc_settings_watch_pair))
    }

    /**
     * Grants the two runtime permissions the link checks; tests call this before or after a first
     * start to reach either path.
     */
    private fun ExampleHost.grantBluetooth() =
        shadowOf(activity).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun watchOverBluetoothGetsTheTargetAndPagesThroughTheTargets() {
        val host = open()
        val adapter = host.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // Both adapter flags are set, so a start gets as far as advertising.
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        host.openPairing()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!

        // Without the Bluetooth permissions, start asks for them and starts nothing.
        dialog.click(host.string(R.string.bc_watch_action_start))
        // Without the grant, the dialog reports the permission request and no link runs; a link
        // that does not exist yet also counts as not running.
        assertTrue(host.string(R.string.bc_watch_permission_asked) in dialog.texts())
        assertFalse(host.plugin.watchLink?.isRunning == true)
        host.grantBluetooth()
        // With the grant, start advertises exactly once and saves watchEnabled, which is read back
        // through a fresh SettingsStore over the shared preferences.
        dialog.click(host.string(R.string.bc_watch_action_start))
        val state = host.string(R.string.bc_watch_state_format, host.string(R.string.bc_watch_state_advertising))
        assertTrue(state in dialog.texts())
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertTrue(SettingsStore(PrefsSettingsStorage(host.plugin.sharedPrefs()!!)).load().watchEnabled)

        // The watch subscribes to the name and data and gets the first target.
        val server = WatchSide.opened!!
        // The callback the plug-in registered; calling it plays requests coming from the watch.
        val callback = server.gattServerCallback
        // A remote device at a fixed address with a set name, which the dialog must show once the
        // watch is connected.
        val watch = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(watch).setName("fenix 7")
        val service = server.gattServer.getService(WatchProtocol.SERVICE_UUID)
        // Subscribes to both the name and data characteristics by writing
        // ENABLE_NOTIFICATION_VALUE to each one's CCCD with a response requested.
        for (uuid in listOf(WatchProtocol.NAME_UUID, WatchProtocol.DATA_UUID)) {
            val cccd = service.getCharacteristic(uuid).getDescriptor(WatchProtocol.CCCD_UUID)
            callback.onDescriptorWriteRequest(watch, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }
        ExampleHost.idle()
        // The last two notifications are T1 and then the first target's data line; the shadow's
        // one-at-a-time rule means the second went out only after the first was reported sent.
        assertEquals(listOf("T1", host.line(0)), server.notifications.takeLast(2))
        assertTrue(dialog.texts().containsAll(listOf(
            host.string(R.string.bc_watch_state_format, host.string(R.string.bc_watch_state_connected)),
            host.string(R.string.bc_watch_device_format, "fenix 7"),
        )))

        // A rifle change reaches the watch without a command from it.
        val before = host.line(0)
        // A new muzzle velocity changes the computed line, and the link resends T1 with it
        // unasked.
        host.type("etMuzzleVelocity", "760")
        assertNotEquals(before, host.line(0))
        assertEquals(listOf("T1", host.line(0)), server.notifications.takeLast(2))

        // Next twice, then previous: the watch pages through the targets.
        val command = service.getCharacteristic(WatchProtocol.COMMAND_UUID)
        // Writing byte 1 to the command characteristic asks for the next target; byte 2 further
        // down asks for the previous one.
        server.notifyOnCharacteristicWriteRequest(watch, 2, command, false, true, 0, byteArrayOf(1))
        ExampleHost.idle()
        assertEquals(listOf("T2", host.line(1)), server.notifications.takeLast(2))
        server.notifyOnCharacteristicWriteRequest(watch, 3, command, false, true, 0, byteArrayOf(1))
        ExampleHost.idle()
        // The 1400 m target arrives with the table's whole range and windage (to a tenth).
        val table = host.view<LinearLayout>("opTargetsContainer").getChildAt(3) as LinearLayout
        // The data line splits on |: the first field is the position as n/total, then the range,
        // an unchecked third field and the windage.
        val (count, range, _, windage) = server.notifications.last().split("|")
        assertEquals("3/3" to (table.getChildAt(2) as TextView).text.toString(), count to range)
        // Takes the first number in the table's windage text and compares it with the line's
        // windage without sign. The tolerance of 0.051 lets one decimal of rounding pass: 1.23
        // against -1.2 differs by 0.03.
        val tableWindage = Regex("[0-9.]+").find((table.getChildAt(6) as TextView).text)!!.value.toDouble()
        assertEquals(tableWindage, Math.abs(windage.toDouble()), 0.051)
        // Previous from the third target goes back to T2.
        server.notifyOnCharacteristicWriteRequest(watch, 4, command, false, true, 0, byteArrayOf(2))
        ExampleHost.idle()
        assertEquals(listOf("T2", host.line(1)), server.notifications.takeLast(2))

        // Stop closes the GATT server, saves watchEnabled as false and shows the off state.
        dialog.click(host.string(R.string.bc_watch_action_stop))
        assertTrue(server.isClosed)
        assertFalse(host.plugin.pluginSettings.watchEnabled)
        assertTrue(host.string(R.string.bc_watch_state_format, host.string(R.string.bc_watch_state_off)) in dialog.texts())
    }

    @Test
    @Config(shadows = [RefusingAdvertiser::class])
    fun advertisingRefusedBySystemLeavesTheLinkStoppedAndUnavailable() {
        // This test needs no targets, since it ends at the start.
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        val adapter = host.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        // Permissions are granted in the app, yet RefusingAdvertiser still throws
        // SecurityException.
        host.grantBluetooth()
        host.openPairing()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        dialog.click(host.string(R.string.bc_watch_action_start))
        assertTrue(host.string(R.string.bc_watch_state_format, host.string(R.string.bc_watch_state_unavailable)) in dialog.texts())
        // The refusal shows as unavailable and leaves the link not running; a start always creates
        // watchLink, so !! holds here.
        assertFalse(host.plugin.watchLink!!.isRunning)
    }

    @Test
    fun watchOverTheConnectIqSimulatorGetsTheTargetAndSendsACommand() {
        val host = open()
        host.grantBluetooth()
        // The socket is bound before the start so the transport can find the simulator; use closes
        // it at the end.
        simulatorSocket().use { simulator ->
            host.openPairing(R.string.bc_settings_watch_transport_companion)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
            dialog.click(host.string(R.string.bc_watch_action_start))
            // accept blocks until the transport connects.
            simulator.accept().use { link ->
                val input = DataInputStream(link.getInputStream())
                // Each message is a 4-byte big-endian length followed by that many bytes of a
                // MonkeyC object list, unwrapped to plain values.
                fun received(): List<Any?> =
                    MonkeyCObjectList(ByteArray(input.readInt()).also(input::readFully), null).map { ValueUnwrapper.unwrap(it) }

                // The first message is a list holding one entry: T1 and the first target's line.
                val first = listOf(listOf("T1", host.line(0)))
                assertEquals(first, received())
                // Waits until the dialog shows the device name the transport reports for the
                // simulator.
                host.waitUntil {
                    dialog.texts().contains(host.string(R.string.bc_watch_device_format, "Simulator"))
                }

                // The watch app asks for the next target. The start and the connection each send the
                // current target; when the simulator is found before the start's send, T1 comes twice.
                val next = MonkeyCObjectList().apply { add(MonkeyCValue.fromObject(1, true)) }.toBytes()
                // Sends the next command with the same framing, length then bytes, and flushes it.
                DataOutputStream(link.getOutputStream()).apply { writeInt(next.size); write(next); flush() }
                // Reads up to two messages and keeps the first that differs from the T1 message,
                // so a doubled T1 is skipped; throws if both equal it.
                assertEquals(listOf(listOf("T2", host.line(1))), generateSequence { received() }.take(2).first { it != first })
            }
        }
    }

    /** The simulator's end on the adb port the transport uses, once no other run holds it. */
    private fun simulatorSocket(): ServerSocket {
        // Tries up to 100 times, 100 ms apart, so for about ten seconds, while another run may
        // still hold the port.
        repeat(SIMULATOR_BIND_TRIES) {
            try {
                // Binds on the loopback only, with a backlog of one connection.
                return ServerSocket(WatchCompanionTransport.DEFAULT_ADB_PORT, 1, InetAddress.getLoopbackAddress())
            } catch (_: BindException) {
                Thread.sleep(100)
            }
        }
        // Fails the test once every try has hit BindException.
        throw AssertionError("the adb port stays taken")
    }

    /**
     * The watch's view of the GATT server: the notifications it gets. As on a phone, one notification is
     * sent at a time: it is reported sent (onNotificationSent) later on the main looper, and another one
     * before that is refused as busy.
     */
    @Implements(BluetoothGattServer::class)
    class WatchSide : ShadowBluetoothGattServer() {
        /**
         * The real server, used to look up the plug-in's service and its characteristics.
         */
        @RealObject lateinit var gattServer: BluetoothGattServer
        /**
         * Each notification's bytes as a string, in send order.
         */
        val notifications = ArrayList<String>()
        /**
         * True from a send until its onNotificationSent runs on the main looper.
         */
        private var sending = false

        @Implementation
        protected fun notifyCharacteristicChanged(
            device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray,
        ): Int {
            // A second send before the first is reported gets the busy code and is not recorded,
            // so the plug-in has to wait for onNotificationSent.
            if (sending) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
            sending = true
            notifications += String(value)
            // Posted, so the report arrives only when the main looper is idled.
            Handler(Looper.getMainLooper()).post {
                sending = false
                gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
            }
            return BluetoothStatusCodes.SUCCESS
        }

        override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
            super.setGattServerCallback(callback)
            // Records this shadow when the plug-in sets its callback, so a test can reach the
            // server after a start.
            opened = this
        }

        companion object {
            /**
             * The last server whose callback was set; null until a start registers one.
             */
            var opened: WatchSide? = null
        }
    }

    /** The system refusing to advertise: it checks the advertise permission itself. */
    @Implements(BluetoothLeAdvertiser::class)
    class RefusingAdvertiser : ShadowBluetoothLeAdvertiser() {
        /**
         * Throws regardless of any permission, so every start fails at advertising.
         */
        @Implementation
        protected fun startAdvertising(
            settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback,
        ): Unit = throw SecurityException("Need android.permission.BLUETOOTH_ADVERTISE permission")
    }

    private companion object {
        /**
         * Paired with the 100 ms sleep, 100 tries wait about ten seconds for the port.
         */
        const val SIMULATOR_BIND_TRIES = 100
    }
}
