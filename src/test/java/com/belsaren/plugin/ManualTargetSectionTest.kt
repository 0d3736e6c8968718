/*
 * Robolectric tests that drive the plugin's Targets tab through an ExampleHost. A target is set in
 * three ways: from typed MGRS text, from the coordinate window, or as a polar offset from the OP.
 * Each way is checked against the target marker and the distance and azimuth fields, and the OP
 * range limit is checked too. Other tests open the WEZ dialog and its Ballistics tab, and check
 * that a typed WEZ target width survives a stop and start of the plugin. The dialog helpers search
 * the dialog's decor view, and ExampleHost.idle() follows each click so later assertions see its
 * effect.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.atakmap.android.maps.Marker
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.settings.MeasurementUnit
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.settings.UnitPreset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class ManualTargetSectionTest {
    /**
     * Own position; open() puts the self marker here, so expected distances and azimuths in the
     * first test are measured from it.
     */
    private val self = GeoPoint(52.2, 21.0)

    /**
     * Order matters: the self point is set before the toolbar item opens the panel, then the
     * Targets tab is selected.
     */
    private fun open(): ExampleHost = ExampleHost.start().also {
        it.plugin.mapView!!.selfMarker.point = self
        it.pressToolbarItem()
        it.press("btnBcTabTargets")
    }

    /**
     * MGRS text has limited precision, so tests compare markers with the point parsed back from
     * this text, not with the point that was formatted.
     */
    private fun mgrs(point: GeoPoint) = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

    /**
     * Only shown views count, and Buttons and EditTexts are TextViews, so their labels and
     * contents are included.
     */
    private fun Dialog.texts(): List<String> =
        views(window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * first() throws if no shown button carries exactly this label, which fails the test at the
     * press.
     */
    private fun Dialog.press(label: String) {
        views(window!!.decorView).filterIsInstance<Button>().first { it.isShown && it.text.toString() == label }.performClick()
        ExampleHost.idle()
    }

    /**
     * Pairs EditTexts in view-tree order with the values; extra fields are left untouched and
     * extra values are dropped.
     */
    private fun Dialog.type(vararg values: String) =
        views(window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }

    /**
     * Presses the positive button, which is how every dialog in these tests accepts its input.
     */
    private fun AlertDialog.confirm() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ExampleHost.idle()
    }

    /**
     * Relies on the manual-target dialog being the most recent dialog right after the button
     * press.
     */
    private fun ExampleHost.openManual(): AlertDialog {
        press("btnManualTarget")
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Casts the root group's result for TARGET_TAB_MARKER_UID to Marker?, so a null result means
     * no target marker.
     */
    private fun ExampleHost.marker() = plugin.mapView!!.rootGroup.b(BelsaRenPluginKt.TARGET_TAB_MARKER_UID) as Marker?

    private fun yards(from: GeoPoint, to: GeoPoint) =
        String.format(Locale.US, "%.1f", MeasurementUnit.YARD.fromModel(GeoCalculations.distanceTo(from, to)))

    /**
     * Both helpers format with Locale.US so the decimal separator matches the form; the bearing is
     * wrapped into 0..360, for example -90 + 360 gives 270.
     */
    private fun degrees(from: GeoPoint, to: GeoPoint) =
        String.format(Locale.US, "%.0f", (GeoCalculations.bearingTo(from, to) + 360.0) % 360.0)

    @Test
    fun mgrsTheCoordinateWindowAndPolarSetTheTargetInTheFormsUnitsOrAreRefusedFarFromTheOpAndClearRemovesIt() {
        // The imperial preset is saved before open(), so the form loads it and shows distances in
        // yards.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)
        SettingsStore(PrefsSettingsStorage(prefs)).save(SettingsStore(PrefsSettingsStorage(prefs)).load().withPreset(UnitPreset.IMPERIAL))
        val host = open()

        // MGRS text: the marker on the map, distance (yards here) and azimuth from the own position.
        val typed = mgrs(GeoCalculations.pointAtDistance(self, 90.0, 800.0))
        // The dialog parses the typed text, so this parsed point, not the pointAtDistance result,
        // is the exact expected marker position.
        val point = CoordinateFormatUtilities.convert(typed, CoordinateFormat.MGRS)
        host.openManual().apply { type(typed); confirm() }
        val marker = host.marker()!!
        assertEquals(point, marker.point)
        assertEquals(BelsaRenPluginKt.TARGET_MARKER_TYPE, marker.type)
        // Distance and azimuth fields are filled from the own position: 800 m at 90° shown as
        // yards to one decimal and whole degrees.
        assertEquals(listOf(yards(self, point), degrees(self, point)), listOf(host.text("etDistance"), host.text("etTargetAzimuth")))

        // The coordinate window fills the MGRS field.
        val picked = CoordinateFormatUtilities.convert(mgrs(GeoCalculations.pointAtDistance(self, 200.0, 1500.0)), CoordinateFormat.MGRS)
        // Kept in a variable because the coordinate window becomes the latest dialog, and the
        // manual dialog must still be confirmed afterwards.
        val manual = host.openManual()
        manual.press("ATAK window")
        (ShadowDialog.getLatestDialog() as AlertDialog).apply { type(mgrs(picked)); confirm() }
        // Only the manual dialog's confirm moves the marker; the coordinate window just fills its
        // MGRS field.
        manual.confirm()
        assertEquals(picked, host.marker()!!.point)
        assertEquals(yards(self, picked), host.text("etDistance"))

        // Polar from the OP: beyond 3000 m from it the target is refused.
        val op = GeoCalculations.pointAtDistance(self, 0.0, 2000.0)
        // Placing the OP opens a dialog, which is dismissed so the next latest dialog is the
        // manual one.
        host.plugin.placeOp(op)
        ShadowDialog.getLatestDialog().dismiss()
        // Selecting the OP reference makes polar entries count from the OP instead of the own
        // position.
        host.view<RadioButton>("rbOpReferenceOp").performClick()
        // Polar inputs are distance then azimuth; 3500 at 10° lies past the 3000 m OP limit, so
        // the target is refused.
        host.openManual().apply { press("Polar"); type("3500", "10"); confirm() }
        val far = GeoCalculations.pointAtDistance(op, 10.0, 3500.0)
        // The expected toast is built from the plugin's own string resource and distanceText, so
        // it follows the active unit formatting.
        assertEquals(host.plugin.textContext()!!.getString(R.string.bc_toast_target_far_from_op,
            host.plugin.distanceText(GeoCalculations.distanceTo(op, far)), host.plugin.distanceText(3000.0)), ShadowToast.getTextOfLatestToast())
        // A refused entry leaves the previous target, the one from the coordinate window, in
        // place.
        assertEquals(picked, host.marker()!!.point)
        host.openManual().apply { press("Polar"); type("1200", "45"); confirm() }
        val polar = GeoCalculations.pointAtDistance(op, 45.0, 1200.0)
        // A 1 cm tolerance instead of equality, because the plugin computes the polar point
        // itself.
        assertTrue(GeoCalculations.distanceTo(polar, host.marker()!!.point) < 0.01)
        // The azimuth field shows the typed 45, and the distance is measured from the OP rather
        // than from the own position.
        assertEquals(listOf(yards(op, polar), "45"), listOf(host.text("etDistance"), host.text("etTargetAzimuth")))

        // Clear target acts directly from the manual dialog, with no confirm step, and removes the
        // marker.
        host.openManual().press("Clear target")
        assertNull(host.marker())
        assertEquals("Target cleared", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wezButtonShowsTheToolsWezAndTheBallisticTabTheShotsDetails() {
        val host = open()
        host.press("btnBcTabRifle")
        // Rifle fields are filled so the ballistic solution and the WEZ have data to work with.
        host.type("etZeroDistance", "100"); host.type("etScopeHeight", "50"); host.type("etMuzzleVelocity", "800")
        host.type("etBulletWeight", "168"); host.type("etBallisticCoeff", "0.447"); host.type("etTwistRate", "12")
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        host.type("etTargetAzimuth", "90")
        // The WEZ views and their parent are captured before the dialog opens, so the test can
        // check that they are returned afterwards.
        val wezBody = host.view<View>("wezBody")
        val home = wezBody.parent

        host.press("btnWez")
        val dialog = ShadowDialog.getLatestDialog()
        // The hit chance line can appear after the dialog shows, so the test waits for it before
        // reading the other lines.
        host.waitUntil { dialog.texts().any { it.startsWith("Hit chance: ") } }
        // wezBody is shown only while it sits inside the dialog.
        assertTrue(wezBody.isShown)
        assertTrue(dialog.texts().any { it.startsWith("Spread σ: horizontal ") })
        assertTrue(dialog.texts().any { it.startsWith("Main error source: ") })

        dialog.press("Ballistics")
        // The expected shot is solved from the plugin's own rifle and weather snapshot with the
        // same 600 m and 90°, so the formatted time of flight must match exactly.
        val (rifle, weather) = host.plugin.buildRifleWeatherSnapshot!!()!!
        val shot = host.plugin.solveShot(ShotParameters(600.0, targetAzimuthDegrees = 90.0), rifle, weather)!!
        // A single TextView can hold several lines, so the texts are split before matching whole
        // lines.
        val lines = dialog.texts().flatMap { it.lines() }
        assertTrue(lines.contains("Time of flight: " + host.plugin.fmt(shot.timeOfFlightSec, 2) + " s"))
        assertTrue(lines.any { it.startsWith("First zero: ") } && lines.any { it.startsWith("Second zero: ") })
        // Danger space must read as whole metres: a start, an end and the length in parentheses.
        assertTrue(lines.any { Regex("Danger space: \\d+ m to \\d+ m \\(\\d+ m\\)").matches(it) })

        // Closed, the dialog gives the WEZ views back to the tools section.
        dialog.dismiss()
        ExampleHost.idle()
        // After dismissal the same view is back under its original parent and no longer shown.
        assertSame(home, wezBody.parent)
        assertFalse(wezBody.isShown)
    }

    @Test
    fun wezTargetSizeTypedUnderAPresetSurvivesARestart() {
        val host = open()
        host.press("btnWez")
        // 77 is typed into the target width field of the WEZ dialog while a preset is active.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etTargetWidth).setText("77")
        ShadowDialog.getLatestDialog().dismiss()
        // onStop then onStart simulates a restart, so the width must come back from stored
        // settings and not from the view.
        host.plugin.onStop()
        host.plugin.onStart()
        host.pressToolbarItem()
        host.press("btnBcTabTargets")
        host.press("btnWez")
        assertEquals("77", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etTargetWidth).text.toString())
    }
}
