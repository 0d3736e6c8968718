/*
 * Tests the Kestrel weather feed end to end, with a meter simulated on Robolectric's Bluetooth
 * shadows. Meter advertises the service, accepts the single GATT connection the plug-in opens, and
 * injects realtime, supplement and service-port notifications through the GATT callback. A Meter
 * must be built before Connect is pressed, and connect() must run before any notification. The
 * tests then read the status window and the conditions form. They check unit conversion, copying
 * and monitoring, the service-port slot sweep, which readings calibration lets through, and the
 * dropping of malformed or stale data.
 */
package com.belsaren.plugin

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.kestrel.KestrelBleHandler
import com.belsaren.plugin.kestrel.KestrelWeatherSource
import com.belsaren.plugin.kestrel.serviceport.ServicePortFraming
import com.belsaren.plugin.kestrel.serviceport.ServicePortPackets
import com.belsaren.plugin.kestrel.serviceport.ServicePortSentence
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.settings.UnitPreset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class KestrelSectionTest {

    /**
     * A Kestrel played through Robolectric's Bluetooth shadows: it advertises the meter's service,
     * answers the connection the plug-in opens and notifies the bytes a meter sends.
     */
    private class Meter(private val host: ExampleHost) {
        private val adapter = host.activity.getSystemService(BluetoothManager::class.java).adapter
        val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        private val service = BluetoothGattService(KestrelBleHandler.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        /**
         * Each of the three characteristics gets the notify and write properties and a CCCD
         * descriptor, and all three are added to the one service.
         */
        private val characteristics = listOf(
            KestrelBleHandler.REALTIME_UUID, KestrelBleHandler.SUPPLEMENT_UUID, KestrelBleHandler.SERVICE_PORT_UUID,
        ).associateWith { uuid ->
            BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE).also {
                it.addDescriptor(BluetoothGattDescriptor(KestrelBleHandler.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
                service.addCharacteristic(it)
            }
        }
        /**
         * The plug-in's service-port writes end up in this characteristic's value, which the tests
         * compare with command().
         */
        val port: BluetoothGattCharacteristic = characteristics.getValue(KestrelBleHandler.SERVICE_PORT_UUID)
        /**
         * Set by connect(), so notify() and every helper built on it fail if they are called
         * before that.
         */
        lateinit var gatt: BluetoothGatt

        init {
            // Flags, then the complete list of 128-bit service UUIDs (little-endian).
            val uuid = ByteBuffer.allocate(16).putLong(KestrelBleHandler.SERVICE_UUID.mostSignificantBits)
                .putLong(KestrelBleHandler.SERVICE_UUID.leastSignificantBits).array().reversedArray()
            val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
            // Registering the scan result in the scanner shadow lets the plug-in's scan see the
            // device.
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0))
        }

        /** Lets the scan run after ATAK's Bluetooth control is on, then answers the plug-in's connection. */
        fun connect() {
            // Advances the main looper by a second so that the scan and the plug-in's connect call
            // have run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // single() asserts that the plug-in opened exactly one connection to the device.
            gatt = shadowOf(device).bluetoothGatts.single()
            shadowOf(gatt).addDiscoverableService(service)
            // Notifications are allowed on every characteristic before the connection is reported,
            // so the plug-in can subscribe once it discovers the service.
            characteristics.values.forEach(shadowOf(gatt)::allowCharacteristicNotification)
            shadowOf(gatt).notifyConnection(device.address)
            ExampleHost.idle()
        }

        fun notify(uuid: UUID, bytes: ByteArray) {
            // Calls the plug-in's callback directly, as a received notification would, then idles
            // the main looper so the window reflects the change.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristics.getValue(uuid), bytes)
            ExampleHost.idle()
        }

        /** A realtime packet: wind in mm/s, °C and RH in hundredths, hPa in tenths, wind bearing. */
        fun sample(windMmPerSecond: Int, centiCelsius: Int, centiHumidity: Int, deciHpa: Int, bearing: Int) {
            val buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            // Writes six little-endian 16-bit fields, with the third always zero. For example,
            // 4200 reads as 4.2 m/s, 2150 as 21.5 °C, 4500 as 45 % and 10085 as 1008.5 hPa.
            listOf(windMmPerSecond, centiCelsius, 0, centiHumidity, deciHpa, bearing).forEach { buffer.putShort(it.toShort()) }
            notify(KestrelBleHandler.REALTIME_UUID, buffer.array())
        }

        /** A supplement packet with the density altitude in tenths of a metre. */
        fun supplement(deciMeters: Int) =
            notify(KestrelBleHandler.SUPPLEMENT_UUID, ByteArray(17).also { for (i in 0..2) it[14 + i] = (deciMeters shr (8 * i)).toByte() })

        /** A service-port text sentence, framed as the meter sends it, in 20-byte notifications. */
        fun sentence(body: String, badCrc: Boolean = false, checksum: String = ServicePortSentence.checksum(body)) {
            val frame = ServicePortFraming.encodeFrame(
                ServicePortPackets.encodeCommand("$body,$checksum\r", ServicePortPackets.PACKET_TEXT))
            // badCrc alters the second-to-last byte after framing, so the frame check fails while
            // the text inside stays unchanged. Passing a checksum lets a caller send one that does
            // not match the body.
            if (badCrc) frame[frame.size - 2] = (frame[frame.size - 2] + 1).toByte()
            // Splitting the frame into 20-byte chunks makes the plug-in reassemble one frame from
            // several notifications.
            frame.toList().chunked(20).forEach { notify(KestrelBleHandler.SERVICE_PORT_UUID, it.toByteArray()) }
        }

        /** Lets the host run (the service port's 500 ms ticks, in real time) until [body] is the last command written. */
        fun waitForCommand(body: String) {
            // Runs up to 100 rounds, each sleeping 100 ms of real time and advancing the looper by
            // 500 ms. That is about 10 s of wall time and 50 s of looper time before the test
            // fails.
            repeat(100) {
                if (port.value?.contentEquals(command(body)) == true) return
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
            throw AssertionError("the plug-in did not send $body")
        }
    }

    /**
     * Every test except the last starts through open(), so it is on the Conditions tab before it
     * presses the Kestrel buttons.
     */
    private fun open(): ExampleHost = ExampleHost.start().also { it.pressToolbarItem(); it.press("btnBcTabConditions") }

    private fun latestWindow(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Only views that are currently shown are read, so hidden status rows do not count.
     */
    private fun Dialog.texts(): List<String> =
        views(window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun Dialog.press(text: String) {
        views(window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
        ExampleHost.idle()
    }

    private fun Dialog.box(label: String): CheckBox =
        views(window!!.decorView).filterIsInstance<CheckBox>().first { it.text.toString() == label }

    /** A :TS reply of [slot] whose profile holds these conditions; the other fields are zeros. */
    private fun targetStatus(slot: Int, fahrenheit: String, inHg: String, humidity: String): String =
        (listOf(":TS", "$slot") + List(10) { "0" } + listOf(fahrenheit, inHg, humidity) + List(12) { "0" } + "Rifle A").joinToString(",")

    @Test
    fun feedShowsTheMeterCopiesAndMonitorsIntoTheFormInItsUnitsAndDisconnects() {
        // The imperial preset is saved before the host starts, so the form is in mph, °F and inHg
        // when readings are copied into it.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)
        SettingsStore(PrefsSettingsStorage(prefs)).save(SettingsStore(PrefsSettingsStorage(prefs)).load().withPreset(UnitPreset.IMPERIAL))
        val host = open()
        val meter = Meter(host)
        // The wind direction is remembered to show that copying leaves it alone while it is not
        // confirmed.
        val direction = host.text("etWindDirection")
        host.press("btnKestrelConnect")
        assertEquals("ATAK's Bluetooth control is turned on to find the Kestrel.", ShadowToast.getTextOfLatestToast())
        assertEquals("Disconnect Kestrel", host.text("btnKestrelConnect"))
        meter.connect()
        val window = latestWindow()
        assertTrue(window.texts().contains("Status: Connected, no data"))

        // Sends 5000 tenths of a metre: bytes 14 to 16 hold it as 0x88, 0x13, 0x00, and the window
        // shows 500 m.
        meter.supplement(5000)
        meter.sample(4200, 2150, 4500, 10085, 270)
        // The plug-in's own density altitude from 21.5 °C and 1008.5 hPa. It differs from the
        // meter's 500 m, which is why the warning line appears.
        val own = host.plugin.fmt(DensityAltitudeCalculator.INSTANCE.calculateOrNull(21.5, 1008.5)!!, 0)
        val texts = window.texts()
        assertTrue(texts.any { it.startsWith("Status: Connected •") })
        assertTrue(texts.containsAll(listOf("Source: LiNK (searching service port…)", "Wind: 4.2 m/s from 270°",
            "Temperature: 21.5 °C", "Humidity: 45 %", "Pressure: 1008.5 hPa (raw 10085)",
            "Density altitude: 500 m (computed $own m)",
            "Meter density altitude differs from the computed one; check the pressure.")))

        // Copied in the form's units (mph, °F, inHg); the wind bearing is not confirmed yet.
        window.press("Copy to form")
        assertTrue(window.texts().contains("Readings copied to the form."))
        // 4.2 m/s becomes 9.4 mph, 21.5 °C becomes 71 °F and 1008.5 hPa becomes 29.78 inHg;
        // humidity stays 45.
        assertEquals(listOf("9.4", "71", "29.78", "45", direction),
            listOf("etWindSpeed", "etTemperature", "etPressure", "etHumidity", "etWindDirection").map { host.text(it) })

        window.press("Monitor")
        // With Monitor on, each new sample is written into the form without a copy press: 5 m/s
        // arrives as 11.2 mph.
        meter.sample(5000, 2150, 4500, 10085, 270)
        assertEquals("11.2", host.text("etWindSpeed"))

        window.press("Disconnect")
        assertEquals("Connect Kestrel", host.text("btnKestrelConnect"))
        assertTrue(shadowOf(meter.gatt).isClosed)
        // Disconnecting closes the GATT and leaves the meter's address saved in the preferences.
        assertEquals(meter.device.address, prefs.getString(KestrelWeatherSource.PREF_ADDRESS, null))
    }

    @Test
    fun servicePortSweepsTheSlotsLocksOnTheOneThatAnswersAndTakesItsConditions() {
        val host = open()
        val meter = Meter(host)
        host.press("btnKestrelConnect")
        meter.connect()
        meter.sample(4200, 2150, 4500, 10085, 270)
        // By the first realtime sample, the plug-in has written the query for slot 0.
        assertArrayEquals(command(":TG,0"), meter.port.value)

        // Slot 0 stays silent; after its time the sweep asks slot 1, which answers.
        meter.waitForCommand(":TG,1")
        meter.sentence(targetStatus(1, "68.0", "29.92", "30"))
        // 68.0 °F and 29.92 inHg arrive as 20.0 °C and 1013.2 hPa, and the source switches to the
        // service port.
        assertTrue(latestWindow().texts().containsAll(listOf("Source: service port", "Temperature: 20.0 °C",
            "Humidity: 30 %", "Pressure: 1013.2 hPa")))

        // Locked: slot 1 is polled again.
        meter.port.value = ByteArray(0)
        // The value was cleared just before, so only a fresh write of the command can match.
        meter.waitForCommand(":TG,1")
    }

    @Test
    fun calibrationChoosesTheReadingsTheFeedWrites() {
        val host = open()
        val prefs = host.plugin.sharedPrefs()!!
        val meter = Meter(host)
        host.press("btnKestrelCalibrate")
        val calibration = latestWindow()
        assertTrue(calibration.texts().contains("Not confirmed yet."))
        // Nothing is confirmed at first, so Wind direction starts unchecked.
        assertFalse(calibration.box("Wind direction").isChecked)
        calibration.box("Wind direction").performClick()
        calibration.press("Save")
        assertTrue(calibration.texts().any { it.startsWith("Confirmed: ") })
        // Confirmed readings are stored as a comma-separated list of names.
        assertTrue(prefs.getString(KestrelWeatherSource.PREF_CONFIRMED, null)!!.split(",").contains("WIND_DIRECTION"))
        // Temperature is kept manual: the feed leaves it.
        val temperatureRow = calibration.box("Temperature").parent as ViewGroup
        // CheckBox is itself a Button, so it is excluded to reach the row's manual toggle;
        // afterwards the toggle's label reads "Use meter".
        val manual = views(temperatureRow).filterIsInstance<Button>().first { it !is CheckBox }
        manual.performClick()
        assertEquals("Use meter", manual.text.toString())
        calibration.dismiss()

        val temperature = host.text("etTemperature")
        host.press("btnKestrelConnect")
        meter.connect()
        latestWindow().press("Monitor")
        meter.sample(4200, 2150, 4500, 10085, 270)
        // Wind speed (4.2) and the confirmed direction (270) are written, while the temperature
        // set to manual keeps its earlier value.
        assertEquals(listOf("4.2", "270", temperature), listOf("etWindSpeed", "etWindDirection", "etTemperature").map { host.text(it) })

        host.press("btnKestrelCalibrate")
        latestWindow().press("Clear")
        assertTrue(latestWindow().texts().contains("Not confirmed yet."))
        assertFalse(latestWindow().box("Wind speed").isChecked)
        // Clear removes the preference key instead of saving an empty list.
        assertFalse(prefs.contains(KestrelWeatherSource.PREF_CONFIRMED))
    }

    @Test
    fun shortPacketsFramesWithABadCrcAndSentencesWithABadChecksumAreDroppedAndAStaleSampleIsNotCopied() {
        val host = ExampleHost.start()
        // The plug-in's source, on a clock the test can move forward.
        var clockSkewMs = 0L
        // The registered source is stopped and replaced before the pane opens. The replacement's
        // clock is offset by clockSkewMs, so a stale sample can be forced without waiting.
        host.plugin.stopKestrel()
        host.plugin.kestrelSource = KestrelWeatherSource(host.activity.applicationContext, host.plugin.sharedPrefs(),
            host.plugin::runOnMainThread, { host.activity }, { System.currentTimeMillis() + clockSkewMs }).also { it.register() }
        host.pressToolbarItem()
        host.press("btnBcTabConditions")
        val meter = Meter(host)
        host.press("btnKestrelConnect")
        meter.connect()
        val window = latestWindow()

        // A realtime packet of 11 bytes, one short of the 12 that sample() sends, is ignored, and
        // the status still shows no data.
        meter.notify(KestrelBleHandler.REALTIME_UUID, ByteArray(11))
        assertTrue(window.texts().contains("Status: Connected, no data"))
        meter.sample(4200, 2150, 4500, 10085, 270)
        meter.sentence(targetStatus(0, "68.0", "29.92", "30"), badCrc = true)
        // The bad-CRC frame is dropped, so the source stays on the LiNK feed.
        assertTrue(window.texts().contains("Source: LiNK (searching service port…)"))
        // A reading garbled on the link: the sentence's checksum no longer verifies.
        meter.sentence(targetStatus(0, "69.0", "29.92", "30"), checksum = ServicePortSentence.checksum(targetStatus(0, "68.0", "29.92", "30")))
        assertTrue(window.texts().contains("Source: LiNK (searching service port…)"))
        meter.sentence(targetStatus(0, "68.0", "29.92", "30"))
        // Only the intact sentence switches the source.
        assertTrue(window.texts().contains("Source: service port"))

        // A minute later the sample is stale: nothing is copied.
        clockSkewMs = 60_001L
        // The skew set above puts the clock 60 001 ms ahead, so the last sample counts as stale.
        // The wind speed is kept to show that copying leaves the form alone.
        val windSpeed = host.text("etWindSpeed")
        window.press("Copy to form")
        assertTrue(window.texts().contains("Nothing copied: no fresh reading."))
        assertEquals(windSpeed, host.text("etWindSpeed"))
    }

    /**
     * command() uses encodeCommand's default packet type, whereas sentence() passes PACKET_TEXT
     * explicitly.
     */
    private companion object {
        /** The bytes the plug-in writes for a service-port command. */
        fun command(body: String): ByteArray =
            ServicePortFraming.encodeFrame(ServicePortPackets.encodeCommand(ServicePortSentence.withChecksum(body)))
    }
}
