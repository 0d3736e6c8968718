/*
 * Drives the plugin pane through a Robolectric host to check what each settings dialog tab
 * changes: language, notation, map overlays, units, the next fire dialog, table layout and watch
 * options. Each test opens the pane and fills the form, or places an OP with targets. It then
 * opens the settings dialog at one tab by its localized title and changes controls. Finally it
 * checks the pane, the map's items, or the preferences read back through a fresh SettingsStore.
 * After each click or selection the helpers call ExampleHost.idle, so posted work has run before
 * the next check.
 */
package com.belsaren.plugin

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.atakmap.android.drawing.mapItems.DrawingCircle
import com.atakmap.android.drawing.mapItems.c
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.AdvancedParameters
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.garmin.WatchTransportKind
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.range.EffectiveRangeOverlay
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.settings.TableColumn
import com.belsaren.plugin.settings.TableDistances
import com.belsaren.plugin.settings.UnitPreset
import com.belsaren.plugin.trajectory.BulletPathOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The settings dialog, opened from the tools section, and what each of its tabs changes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class SettingsSectionTest {
    /**
     * Expected solutions are computed from these values, so the comparisons with the pane hold
     * only while they match what fillRifle types into the form.
     */
    private val rifle = RifleParameters(100.0, 50.0, 800.0, 168.0, 0.447, "G1", 12.0, "right")
    /**
     * Targets are placed by bearing and distance from this point and entered as MGRS strings.
     */
    private val op = GeoPoint(52.2, 21.0)

    /**
     * Starts a fresh host and opens the pane through its toolbar item; every test begins here.
     */
    private fun open(): ExampleHost = ExampleHost.start().also { it.pressToolbarItem() }

    /**
     * Strings come from the plugin's text context, so they follow the language chosen in the
     * settings rather than the test's own locale.
     */
    private fun ExampleHost.string(id: Int): String = plugin.textContext()!!.getString(id)

    private fun mgrs(point: GeoPoint) = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

    /**
     * Collects the views of whichever dialog was shown most recently, so after a second dialog
     * opens, the settings dialog's views are no longer searched.
     */
    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)

    private fun dialogTexts() = dialogViews().filterIsInstance<TextView>().map { it.text.toString() }

    private fun clickInDialog(text: String) {
        // Takes the last view with exactly this text, so a label that appears twice resolves to
        // the one latest in view order; with no match at all, last throws NoSuchElementException.
        dialogViews().last { it is TextView && it.text.toString() == text }.performClick()
        ExampleHost.idle()
    }

    private fun choose(spinner: Spinner, position: Int) {
        // Spinner selection callbacks are delivered later, so idle runs them before anything is
        // read.
        spinner.setSelection(position)
        ExampleHost.idle()
    }

    /** Types into a dialog's field and leaves it. */
    private fun typeInDialog(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        // setText alone does not commit the value; the dialog acts on focus loss, so its listener
        // is called directly with hasFocus false. A field without a focus listener would throw
        // here.
        field.onFocusChangeListener.onFocusChange(field, false)
        ExampleHost.idle()
    }

    /**
     * Settings are reached from the tools tab, and the dialog's tab is picked by its title in the
     * current language.
     */
    private fun ExampleHost.openSettings(tab: Int) {
        press("btnBcTabTools")
        press("btnToolsSettings")
        clickInDialog(string(tab))
    }

    /** The OP as the reference, placed at [op], with targets at these MGRS rows. */
    private fun ExampleHost.opWithTargets(vararg rows: String) {
        // Selects the OP as reference on the OP tab, then places the OP and adds each target by
        // its MGRS row.
        press("btnBcTabOp")
        view<RadioButton>("rbOpReferenceOp").performClick()
        placeOp(mgrs(op))
        addTargets(*rows)
    }

    private fun ExampleHost.opRow(index: Int): List<String> {
        // index + 1 skips the container's first child, so index 0 is the first target; every child
        // of a row is read as a TextView, and columns 5 and 6 are the mil values checked in the
        // notation test.
        val row = view<LinearLayout>("opTargetsContainer").getChildAt(index + 1) as LinearLayout
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    private fun ExampleHost.tableRows(): List<List<TextView>> {
        val table = view<LinearLayout>("tablesContainer")
        // The safe cast drops children that are not LinearLayout rows; the first row left is the
        // header.
        return (0 until table.childCount).mapNotNull { table.getChildAt(it) as? LinearLayout }
            .map { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
    }

    /**
     * A new SettingsStore over the plugin's shared preferences, so assertions see what was
     * persisted rather than what the dialog holds.
     */
    private fun ExampleHost.savedSettings() = SettingsStore(PrefsSettingsStorage(plugin.sharedPrefs()!!)).load()

    @Test
    fun languageIsTakenByDialogsAtOnceAndByThePaneWhenItIsNextOpened() {
        val host = open()
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        host.openSettings(R.string.bc_settings_tab_general)
        // After Polish is chosen, the shot log opened next already has its Polish title. The pane
        // still says Rifle until it is reopened, and the 600 typed before survives that reopen.
        clickInDialog("Polski")
        ShadowDialog.getLatestDialog().dismiss()
        host.press("btnShotLog")
        assertTrue("Dziennik strzałów" in dialogTexts())
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue("Rifle" in host.visibleTexts())

        host.pressToolbarItem()
        assertTrue("Broń" in host.visibleTexts())
        assertEquals("600", host.text("etDistance"))
    }

    @Test
    fun notationShowsTheSolutionsInLettersOrSigns() {
        val host = open()
        host.fillRifle()
        // One target 500 m due east of the OP; with the default notation the solution reads in
        // letters, e.g. U3.45 mil.
        host.opWithTargets(mgrs(GeoCalculations.pointAtDistance(op, 90.0, 500.0)))
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        host.type("etTargetAzimuth", "45")
        assertTrue(host.opRow(0)[5].matches(Regex("[UD]\\d+\\.\\d\\d mil")))

        host.openSettings(R.string.bc_settings_tab_general)
        // After switching to signs, the pane matches the calculator run with
        // useUDLRInsteadOfPlusMinus false, and both of the OP row's mil columns take the +/- form,
        // e.g. -0.42 mil.
        clickInDialog(host.string(R.string.bc_settings_notation_sign))
        val expected = BallisticCalculator.calculateTrajectory(
            ShotParameters(600.0, targetAzimuthDegrees = 45.0), rifle, WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 45.0),
            AdvancedParameters(useUDLRInsteadOfPlusMinus = false),
        )
        assertEquals(expected.dropDirectionTextMRAD + " mil", host.text("tvTargetElevationValue"))
        assertEquals(expected.windDirectionTextMRAD + " mil", host.text("tvTargetDirectionValue"))
        assertTrue(host.opRow(0).subList(5, 7).all { it.matches(Regex("[+-]\\d+\\.\\d\\d mil")) })
    }

    @Test
    fun bulletPathsAndEffectiveRangeAreDrawnWithEachRecomputationWhileSwitchedOn() {
        val host = open()
        val map = host.plugin.mapView!!
        // Every map point reads 100 m of terrain, which fixes the ground height the path's start
        // is checked against.
        map.setTerrainElevation { _, _ -> 100.0 }
        host.fillRifle()
        host.type("etEffectiveRange", "800")
        host.opWithTargets(mgrs(GeoCalculations.pointAtDistance(op, 90.0, 500.0)))
        host.openSettings(R.string.bc_settings_tab_general)
        // Each click flips its option; both are clicked on here and clicked again at the end to
        // switch them off.
        clickInDialog(host.string(R.string.bc_settings_show_bullet_path))
        clickInDialog(host.string(R.string.bc_settings_show_effective_range))

        // From the OP (100 m ground, 0.2 m above it) to the target.
        val opPoint = host.plugin.opPoint()!!
        val target = host.plugin.opTargets.single()
        // The path is looked up under the uid derived from the target's uid. Its first point must
        // lie within 1 m of the OP, and its last within 10 m of the OP-to-target distance.
        val path = map.rootGroup.b(BulletPathOverlay.uidFor(target.uid)) as c
        assertEquals(100.2, path.points.first().altitude, 0.1)
        assertEquals(0.0, GeoCalculations.distanceTo(opPoint, path.points.first()), 1.0)
        assertEquals(GeoCalculations.distanceTo(opPoint, target.point), GeoCalculations.distanceTo(opPoint, path.points.last()), 10.0)
        // The circle sits on the OP with the 800 m typed on the rifle tab; typing 900 later
        // resizes this same object without reopening the settings.
        val circle = map.rootGroup.b(EffectiveRangeOverlay.UID) as DrawingCircle
        assertEquals(opPoint to 800.0, circle.centerPoint.get() to circle.radius)
        host.press("btnBcTabRifle")
        host.type("etEffectiveRange", "900")
        assertEquals(900.0, circle.radius, 0.0)

        clickInDialog(host.string(R.string.bc_settings_show_bullet_path))
        clickInDialog(host.string(R.string.bc_settings_show_effective_range))
        // With both options off, neither uid is found in the map's root group any more.
        assertNull(map.rootGroup.b(BulletPathOverlay.uidFor(target.uid)))
        assertNull(map.rootGroup.b(EffectiveRangeOverlay.UID))
    }

    @Test
    fun unitsShowThePaneInTheChosenUnitsAndReadWhatIsTypedBackInThem() {
        val host = open()
        host.fillRifle()
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        host.openSettings(R.string.bc_settings_tab_units)
        // The spinner position used is the preset's ordinal, so this relies on the list following
        // UnitPreset's order.
        choose(dialogViews().filterIsInstance<Spinner>().first(), UnitPreset.IMPERIAL.ordinal)

        assertEquals("Muzzle velocity (ft/s)", host.text("tvLabelMuzzleVelocity"))
        // Worked numbers: 800 m/s ÷ 0.3048 ≈ 2624.7 ft/s, shown with no decimals; 600 m ÷ 0.9144 ≈
        // 656.2 yd, with one; and the 5 m/s wind ≈ 11.2 mph.
        assertEquals(host.plugin.fmt(800 / 0.3048, 0), host.text("etMuzzleVelocity"))
        assertEquals(host.plugin.fmt(600 / 0.9144, 1), host.text("etDistance"))
        assertEquals("Wind: 11.2 mph", host.text("tvWindSpeedCelValue"))
        assertTrue(host.text("tvTargetElevationValue").endsWith(" MOA"))
        // The stored values stay in the model's units.
        val prefs = host.plugin.sharedPrefs()!!
        // Muzzle velocity is stored under a key scoped to the starting profile, and shot distance
        // under its own key; both still read as metric strings.
        val velocityKey = ProfileRepository.scopedKey(ProfileRepository.PROFILE_STARTOWY, ProfileRepository.KEY_MUZZLE_VELOCITY)
        assertEquals("800", prefs.getString(velocityKey, null))
        assertEquals("600", prefs.getString(BelsaRenPluginKt.PREF_SHOT_DISTANCE, null))

        // 68 °F is no temperature to clamp (the limits follow the unit); it is stored as 20 °C.
        host.press("btnBcTabConditions")
        // Worked number: (68 − 32) × 5 ÷ 9 = 20, while the field keeps showing the typed 68.
        host.type("etTemperature", "68")
        assertEquals("68", host.text("etTemperature"))
        assertEquals(20.0, prefs.getString(BelsaRenPluginKt.PREF_WEATHER_TEMPERATURE, null)!!.toDouble(), 1e-9)
        host.press("btnBcTabTables")
        // The first cell of the table header carries the distance unit, yards here.
        assertEquals("Dist. (yd)", host.tableRows().first().first().text.toString())
    }

    @Test
    fun theNextFireDialogFollowsTheVariantAndTheTargetOrder() {
        val host = open()
        // Three targets 500 m east, south and west of the OP, added in that order.
        host.opWithTargets(*listOf(90.0, 180.0, 270.0).map { mgrs(GeoCalculations.pointAtDistance(op, it, 500.0)) }.toTypedArray())
        host.openSettings(R.string.bc_settings_tab_dialog)
        // Destructuring takes the tab's first two spinners as variant and target order, and
        // position 1 is chosen in each.
        val (variant, order) = dialogViews().filterIsInstance<Spinner>()
        choose(variant, 1)
        choose(order, 1)
        ShadowDialog.getLatestDialog().dismiss()

        host.press("btnBcTabOp")
        host.press("btnFireDialogOp")
        // With that variant, the fire dialog opened from the OP tab carries the wind stream note.
        assertTrue(host.string(R.string.fd_line_wind_stream_note) in dialogTexts())
        // From T1 (east) to the left: T3 (west), past the north.
        clickInDialog(host.string(R.string.fd_action_next_target))
        assertTrue(dialogTexts().any { it.startsWith("T3 ") })
    }

    @Test
    fun firingTableFollowsTheTableSettings() {
        val host = open()
        host.fillRifle()
        host.openSettings(R.string.bc_settings_tab_columns)
        // The first two edit texts of the columns tab are the minimum and maximum distance.
        val (min, max) = dialogViews().filterIsInstance<EditText>()
        typeInDialog(min, "1000")
        typeInDialog(max, "1500")
        // The step is chosen by the position of 50 in TableDistances.STEPS; 1000 to 1500 in 50 m
        // steps gives the 11 rows checked below.
        choose(dialogViews().filterIsInstance<Spinner>().single(), TableDistances.STEPS.indexOf(50))
        // This click turns speed-zone highlighting off, as the plain cells at the end show.
        clickInDialog(host.string(R.string.bc_settings_highlight_speed_zones))
        // Each column's control is the second child of its label's parent. Clicking turns WEZ and
        // danger space off and drop on, giving the header asserted below.
        for (column in listOf(TableColumn.WEZ, TableColumn.DANGER_SPACE, TableColumn.DROP)) {
            val label = dialogViews().last { it is TextView && it.text.toString() == host.string(column.settingsLabelResId) }
            ((label.parent as ViewGroup).getChildAt(1)).performClick()
        }
        ShadowDialog.getLatestDialog().dismiss()

        host.press("btnBcTabTables")
        val rows = host.tableRows()
        assertEquals(listOf("Dist. (m)", "Elev.", "Windage", "Drop (m)", "TOF"), rows.first().map { it.text.toString() })
        assertEquals((1000..1500 step 50).map(Int::toString), rows.drop(1).map { it.first().text.toString() })
        // Unmarked, though the bullet is transsonic or subsonic out there.
        val plain = (host.activity.getDrawable(R.drawable.bg_op_table_cell) as GradientDrawable).color
        // Each distance cell's background colour must equal the plain table cell drawable's
        // colour.
        assertTrue(rows.drop(1).all { (it.first().background as GradientDrawable).color == plain })
    }

    @Test
    fun anOutOfRangeTableDistanceIsCorrected() {
        val host = open()
        host.openSettings(R.string.bc_settings_tab_columns)
        val (min, max) = dialogViews().filterIsInstance<EditText>()
        typeInDialog(min, "5")
        typeInDialog(max, "5")
        // Below the 10 m floor: min 10; a max not over it ends a step above.
        assertEquals("10" to "110", min.text.toString() to max.text.toString())
        // The corrected pair is saved at once, and the table then has just two rows, 10 and 110.
        assertEquals(TableDistances(10, 110, 100), host.savedSettings().tableDistances)
        ShadowDialog.getLatestDialog().dismiss()
        host.press("btnBcTabTables")
        assertEquals(listOf("10", "110"), host.tableRows().drop(1).map { it.first().text.toString() })
    }

    @Test
    fun aTableDistanceTypedIsSavedWhenTheDialogIsClosedInTheField() {
        val host = open()
        host.openSettings(R.string.bc_settings_tab_columns)
        val max = dialogViews().filterIsInstance<EditText>()[1]
        // Focus stays in the max field and no focus change is sent, so only closing the dialog can
        // store the typed 1200.
        assertTrue(max.requestFocus())
        max.setText("1200")
        clickInDialog(host.string(R.string.common_close))
        assertEquals(1200, host.savedSettings().tableDistances.maxMeters)
    }

    @Test
    fun watchTransportAndVoiceAreSaved() {
        val host = open()
        host.openSettings(R.string.bc_settings_tab_watch)
        // Each choice is saved as it is clicked: the stored settings are read while the dialog is
        // still open.
        clickInDialog(host.string(R.string.bc_settings_watch_transport_companion))
        clickInDialog(host.string(R.string.bc_settings_voice_enabled))
        val saved = host.savedSettings()
        assertEquals(WatchTransportKind.COMPANION to true, saved.watchTransport to saved.voiceEnabled)
    }
}
