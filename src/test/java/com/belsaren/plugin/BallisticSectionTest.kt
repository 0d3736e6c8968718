/*
 * Robolectric tests of the plugin's ballistic section, driven through ExampleHost. They cover
 * rifle profiles, unit display and clamping, the weather fields and their sliders, the target
 * solution and the barricade and speed-drop tools. Expected results come from BallisticCalculator
 * and the tool classes, fed with the rifle field, so the assertions hold only while that rifle
 * matches what fillRifle enters. Restarts are simulated with onStop then onStart, after which the
 * toolbar item must be pressed again. ExampleHost.idle or waitUntil lets queued UI work finish
 * before a view is read.
 */
package com.belsaren.plugin

import android.content.Context
import android.graphics.Color
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.BarricadeCalculator
import com.belsaren.plugin.ballistic.tools.BarricadeInput
import com.belsaren.plugin.ballistic.tools.BarricadeResult
import com.belsaren.plugin.ballistic.tools.SpeedDropResult
import com.belsaren.plugin.ballistic.tools.SpeedDropSolver
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.settings.UnitPreset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.math.abs

/**
 * Runs under the screen qualifier of HostExample.SCREEN, so the layouts inflate in that
 * configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class BallisticSectionTest {
    private val rifle = RifleParameters(100.0, 50.0, 800.0, 168.0, 0.447, "G1", 12.0, "right")

    /**
     * The section only shows after the toolbar item is pressed, so every test starts here.
     */
    private fun open(): ExampleHost = ExampleHost.start().also { it.pressToolbarItem() }

    private fun mil(result: String) = "$result mil"

    @Test
    fun profilesAreAddedSelectedAndSurviveARestart() {
        val host = open()
        host.fillRifle()
        host.type("etProfileName", ".308 test")
        host.press("btnAddRifleProfile")
        val spinner = host.view<Spinner>("spinnerRifleProfile")
        // The added profile is listed first, ahead of the "New profile" entry.
        assertEquals(listOf(".308 test", "New profile"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        // Drawn light on the dark pane, as the fields beside it.
        assertTrue(Color.luminance((spinner.selectedView as TextView).currentTextColor) > 0.8f)
        assertEquals("", host.text("etMuzzleVelocity"))
        // A new profile holds no rifle yet: no solution.
        assertEquals(BelsaRenPluginKt.NO_SOLUTION_TEXT, host.text("tvTargetElevationValue"))
        // This goes into the blank profile now on the form. Reselecting index 1 after the restart
        // must bring 900 back.
        host.type("etMuzzleVelocity", "900")

        // Selecting index 0 loads the saved rifle. idle runs the pending work so the field updates
        // before it is read.
        spinner.setSelection(0)
        ExampleHost.idle()
        assertEquals("800", host.text("etMuzzleVelocity"))

        // Stop and start stand in for a restart. The assertions below show that both the profile
        // list and the selection are read back from storage.
        host.plugin.onStop()
        host.plugin.onStart()
        host.pressToolbarItem()
        val again = host.view<Spinner>("spinnerRifleProfile")
        assertEquals(2, again.count)
        assertEquals(".308 test", again.selectedItem.toString())
        assertEquals("800", host.text("etMuzzleVelocity"))
        again.setSelection(1)
        ExampleHost.idle()
        assertEquals("900", host.text("etMuzzleVelocity"))
    }

    @Test
    fun rifleFormShowsTheChosenUnitsStoresModelUnitsAndClamps() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)
        // The imperial preset is saved before the host opens, so the form is built with ft/s
        // labels.
        SettingsStore(PrefsSettingsStorage(prefs)).save(SettingsStore(PrefsSettingsStorage(prefs)).load().withPreset(UnitPreset.IMPERIAL))
        val host = open()
        host.press("btnBcTabRifle")
        assertEquals("Muzzle velocity (ft/s)", host.text("tvLabelMuzzleVelocity"))
        host.type("etMuzzleVelocity", "2700")
        val key = ProfileRepository.scopedKey(ProfileRepository.PROFILE_STARTOWY, ProfileRepository.KEY_MUZZLE_VELOCITY)
        // Stored in model units: 2700 ft/s × 0.3048 = 822.96 m/s.
        assertEquals(2700 * 0.3048, prefs.getString(key, null)!!.toDouble(), 1e-6)
        // Out of range: clamped to the limit (1500 m/s) in the shown unit when the field is left.
        host.type("etMuzzleVelocity", "9000")
        // 1500 m/s / 0.3048 is about 4921 ft/s. The expected text goes through the plugin's own
        // fmt so the formatting matches.
        assertEquals(host.plugin.fmt(1500 / 0.3048, 0), host.text("etMuzzleVelocity"))
    }

    @Test
    fun weatherFieldsAndSlidersFollowEachOtherAndAreRestored() {
        val host = open()
        host.press("btnBcTabConditions")
        host.type("etWindSpeed", "7.5")
        // 7.5 m/s gives progress 15, two steps per m/s, on both the wind slider and its twin
        // sbWindSpeedCel.
        assertEquals(15, host.view<SeekBar>("sbWindSpeed").progress)
        assertEquals(15, host.view<SeekBar>("sbWindSpeedCel").progress)
        assertEquals("Wind: 7.5 m/s", host.text("tvWindSpeedCelValue"))
        // A drag on the slider writes the field when it ends.
        val slider = host.view<SeekBar>("sbPressure")
        // Setting progress alone does not write the field. It is the end of the drag, in
        // stopTracking, that does.
        slider.progress = 300
        stopTracking(slider)
        // Progress 300 shows 1000 and, below, 990 restores to 290, so pressure here is progress
        // plus 700.
        assertEquals("1000", host.text("etPressure"))
        // Text that is no number leaves the slider where it was.
        host.type("etPressure", "abc")
        assertEquals(300, slider.progress)
        host.type("etPressure", "990")

        host.plugin.onStop()
        host.plugin.onStart()
        host.pressToolbarItem()
        assertEquals("7.5", host.text("etWindSpeed"))
        assertEquals("990", host.text("etPressure"))
        assertEquals(290, host.view<SeekBar>("sbPressure").progress)
    }

    /** Ends a drag on the slider as the person's finger leaving it would. */
    private fun stopTracking(seekBar: SeekBar) {
        // Reaches the private listener field of SeekBar by reflection, because no touch is
        // simulated. This breaks if the platform renames that field.
        val listener = SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener")
            .apply { isAccessible = true }.get(seekBar) as SeekBar.OnSeekBarChangeListener
        listener.onStopTrackingTouch(seekBar)
        ExampleHost.idle()
    }

    @Test
    fun shotSolutionFollowsTheCalculatorAndTheCant() {
        val host = open()
        host.fillRifle()
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        host.type("etTargetAzimuth", "45")
        // Progress 100 is read as a cant of 10°, as the tvTargetCant check confirms.
        host.view<SeekBar>("seekTargetCant").progress = 100
        ExampleHost.idle()
        host.press("btnTargetCalculate")
        // The form's wind (5 m/s from 90°) meets a shot at azimuth 45: 45° off the line of fire.
        val expected = BallisticCalculator.calculateTrajectory(
            ShotParameters(600.0, targetAzimuthDegrees = 45.0, cantAngleDegrees = 10.0), rifle,
            WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 45.0),
        )
        // Compares against the calculator's own text fields, so rounding matches exactly without a
        // float tolerance.
        assertEquals(mil(expected.dropDirectionTextMRAD), host.text("tvTargetElevationValue"))
        assertEquals(mil(expected.windDirectionTextMRAD), host.text("tvTargetDirectionValue"))
        assertEquals("Cant: 10°", host.text("tvTargetCant"))
        host.press("btnTargetCantReset")
        // Reset puts the slider back at CANT_SEEKBAR_OFFSET.
        assertEquals(BelsaRenPluginKt.CANT_SEEKBAR_OFFSET, host.view<SeekBar>("seekTargetCant").progress)

        // An empty distance has no solution.
        host.type("etDistance", "")
        assertEquals(BelsaRenPluginKt.NO_SOLUTION_TEXT, host.text("tvTargetElevationValue"))
        assertEquals(BelsaRenPluginKt.NO_SOLUTION_TEXT, host.text("tvTargetDirectionValue"))
    }

    @Test
    fun toolsCheckTheBarricadeAndSolveTheSpeedDrop() {
        val host = open()
        host.fillRifle()
        host.press("btnBcTabTargets")
        host.type("etDistance", "500")
        host.type("etTargetAzimuth", "90")
        host.press("btnBcTabTools")
        host.press("tvBarricadeHeader")
        host.type("etBarricadeDistance", "20")
        host.type("etBarricadeHeight", "30")
        host.type("etBarricadeWidth", "40")
        // Wind direction 0 here is the form's 90° wind relative to the shot at azimuth 90.
        val weather = WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 0.0)
        val shot = ShotParameters(500.0, targetAzimuthDegrees = 90.0)
        val targetDrop = BallisticCalculator.calculateTrajectory(shot, rifle, weather).dropMil
        // The port dial is the drop at the barricade's 20 m distance, with the same rifle and
        // weather.
        val portDrop = BallisticCalculator.calculateTrajectory(shot.copy(distanceMeters = 20.0), rifle, weather).dropMil
        val drift = BallisticCalculator.calculateSpinDriftMeters(20.0, rifle.ballisticCoefficient, rifle.twistRateInches,
            rifle.twistDirection, 1.5, true)
        // The trajectory is sampled every 2 m. The cast fails the test if evaluate returns
        // anything other than a Computed result.
        val verdict = BarricadeCalculator.evaluate(BarricadeInput(20.0, 30.0, 40.0), 500.0,
            BallisticCalculator.trajectoryProfile(shot, rifle, weather, sampleEveryMeters = 2.0),
            lateralOffsetMeters = drift, targetDialMil = targetDrop, portDialMil = portDrop) as BarricadeResult.Computed
        val context = host.plugin.textContext()!!
        // The results appear after the form's work completes, so the test waits until the dials
        // text is filled.
        host.waitUntil { host.text("tvBarricadeDials").isNotEmpty() }
        // The expected string is picked from the same pass flag the calculator returned.
        assertEquals(context.getString(if (verdict.passes) R.string.bc_tools_barricade_pass else R.string.bc_tools_barricade_fail),
            host.text("tvBarricadeVerdict"))
        assertEquals(context.getString(R.string.bc_tools_barricade_dials_format, dial(targetDrop), dial(portDrop)), host.text("tvBarricadeDials"))

        host.press("tvSpeedDropHeader")
        host.press("btnSpeedDropCompute")
        host.waitUntil { host.text("tvSpeedDropValid").isNotEmpty() }
        // Solves over distances from 100 to 1000 for the torso preset, with the lambda giving the
        // drop at each distance.
        val solved = SpeedDropSolver.solve(TargetPreset.TORSO.heightCm, 0.5, 100.0, 1000.0, 0.1) {
            BallisticCalculator.calculateTrajectory(ShotParameters(it, targetAzimuthDegrees = 90.0), rifle, weather).dropMil
        } as SpeedDropResult.Computed
        assertEquals(context.getString(R.string.bc_tools_speeddrop_result_format, dial(solved.dialMil),
            String.format("%.0f", abs(solved.dialClicks))), host.text("tvSpeedDropResult"))

        // A port beyond the target is refused.
        host.type("etBarricadeDistance", "600")
        // 600 m is beyond the 500 m target, so the verdict must turn into the beyond-target error.
        host.waitUntil { host.text("tvBarricadeVerdict") == context.getString(R.string.bc_tools_barricade_error_beyond) }
    }

    /**
     * Formats a dial as its absolute value to one decimal, with U for zero or up and D for down:
     * -2.34 gives "2.3D", and 0.0 gives "0.0U".
     */
    private fun dial(mil: Double) = String.format("%.1f", abs(mil)) + if (mil >= 0.0) "U" else "D"
}
