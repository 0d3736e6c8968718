/*
 * Exercises the fire dialog and the shot log under Robolectric through ExampleHost. Each test
 * opens the pane, fills in the rifle or leaves it out, and presses a dialog button. It then reads
 * the AlertDialog's visible texts and compares them with strings built from the same resources and
 * FireDialogText helpers, so changes in wording or units do not break the assertions. Saved hits
 * are checked through shotLogStore. The shot log test instead appends an entry directly, then
 * opens it, inspects it and deletes it.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.firedialog.MissCorrection
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.ui.firedialog.FireDialogTarget
import com.belsaren.plugin.ui.firedialog.FireDialogText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class FireDialogSectionTest {
    private fun open(): ExampleHost = ExampleHost.start().also { it.pressToolbarItem() }

    /**
     * Expected strings resolve against plugin.textContext(), the same context the tests pass to
     * FireDialogText, and not against the activity.
     */
    private fun ExampleHost.string(id: Int, vararg args: Any): String = plugin.textContext()!!.getString(id, *args)

    private fun shown(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()!!

    /**
     * EditText views are excluded so that typed correction values are never mistaken for dialog
     * lines.
     */
    private fun AlertDialog.texts(): List<String> =
        views(window!!.decorView).filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

    private fun AlertDialog.click(text: String) {
        // Takes the last view in traversal order whose text matches and throws if there is none.
        // It then idles the host so the click's effects have run before the next assertion.
        views(window!!.decorView).last { it is TextView && it.text.toString() == text }.performClick()
        ExampleHost.idle()
    }

    /**
     * Builds a transcript line: with a speaker it is "<speaker>: <line>", and without one it is
     * the bare line, as used for the bang call.
     */
    private fun ExampleHost.line(speaker: Int?, line: Int, vararg args: Any): String =
        (speaker?.let { string(it) + ": " } ?: "") + string(line, *args)

    @Test
    fun fireDialogCallsTheTargetsSolutionCorrectsAMissAndSavesTheHit() {
        val host = open()
        host.fillRifle()
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        host.type("etTargetAzimuth", "45")
        host.press("btnFireDialogTarget")
        val dialog = shown()
        val context = host.plugin.textContext()!!
        val settings = host.plugin.pluginSettings
        // The expected solution is recomputed by the calculator for 600 m at 45°, with default
        // rifle parameters and 5 m/s of wind from 45°, so the test follows any change in the
        // ballistics.
        val solution = BallisticCalculator.calculateTrajectory(
            ShotParameters(600.0, targetAzimuthDegrees = 45.0), RifleParameters(),
            WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 45.0),
        )
        val elevation = FireDialogText.elevationFromMil(context, settings, solution.dropMil)
        val range = FireDialogText.rangeWithUnit(context, settings, 600.0)
        val description = FireDialogText.targetDescription(context, host.string(R.string.fd_size_torso), 45.0, range)
        assertTrue(dialog.texts().containsAll(listOf(
            host.line(R.string.fd_speaker_spotter, R.string.fd_line_target_call, description),
            host.line(R.string.fd_speaker_shooter, R.string.fd_line_elevation_ack, elevation),
            host.line(null, R.string.fd_line_bang),
        )))

        // A miss: half a mil right and one down to correct.
        val fields = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        // The first field takes the right/left correction and the second the up/down one, matching
        // MissCorrection.ofSigned(0.5, -1.0) below.
        fields[0].setText("0.5")
        fields[1].setText("-1")
        val correction = MissCorrection.ofSigned(0.5, -1.0)
        val phrase = FireDialogText.correctionPhrase(context, correction)!!
        val hold = FireDialogText.correctedHold(context, settings, solution.dropMil, solution.dropMoa,
            solution.windMil, solution.windMoa, correction)!!
        assertTrue(dialog.texts().containsAll(listOf(
            host.line(R.string.fd_speaker_spotter, R.string.fd_line_miss_call, phrase),
            host.line(null, R.string.fd_line_corrected_hold, hold),
        )))

        // Saving the hit logs it; with no other target the dialog closes.
        dialog.click(host.string(R.string.fd_action_save_hit))
        // The test waits for the saved toast before checking that the dialog closed and that the
        // store holds exactly one entry.
        host.waitUntil { ShadowToast.getTextOfLatestToast() == host.string(R.string.fd_saved) }
        assertFalse(dialog.isShowing)
        assertNull(host.plugin.openFireDialog)
        val entry = host.plugin.shotLogStore()!!.all().single()
        // Holds takes the up/down correction (-1.0) before the right/left one (0.5), the reverse
        // of the field order above.
        assertEquals(ShotLogEntry.Holds(solution.dropMil, solution.windMil, -1.0, 0.5), entry.holds)
        assertEquals(600.0, entry.target.distanceMeters, 0.0)
        assertEquals(800.0, entry.rifle.muzzleVelocityMps, 0.0)
        assertTrue(entry.hit)
    }

    @Test
    fun fireDialogWithoutASolutionSaysSoAndSavesNothing() {
        val host = open()
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        // No rifle is filled in here, so there is no solution. The dialog says so, and saving only
        // repeats that text as a toast and leaves the log empty.
        host.press("btnFireDialogTarget")
        val dialog = shown()
        assertTrue(host.string(R.string.fd_no_solution) in dialog.texts())
        dialog.click(host.string(R.string.fd_action_save_hit))
        assertEquals(host.string(R.string.fd_no_solution), ShadowToast.getTextOfLatestToast())
        assertTrue(host.plugin.shotLogStore()!!.all().isEmpty())
    }

    /**
     * Builds an OP target whose name and uid are both the id. Each one is 500 m away, has a
     * head-sized preset and MilSolution(2.0, 0.3), and carries 50.0, which the label shows as 50%.
     * Only the azimuth varies between targets.
     */
    private fun target(id: String, azimuth: Double) = FireDialogTarget(
        id, id, "", 500.0, azimuth, 1.6, TargetPreset.HEAD.toTargetSize(), MilSolution(2.0, 0.3), 50.0,
        ShotLogEntry.Shooter("", null, fromOp = true), uid = id,
    )

    @Test
    fun opTargetsComeInTheSettingsOrderAndAHitMovesOn() {
        val host = open()
        host.fillRifle()
        // The targets are supplied out of azimuth order (10°, 200°, 100°), so the stepping order
        // below has to come from sorting rather than from the list.
        host.plugin.fireDialogOpTargets = { listOf(target("A", 10.0), target("B", 200.0), target("C", 100.0)) }
        host.press("btnBcTabOp")
        host.press("btnFireDialogOp")
        val dialog = shown()
        fun label(name: String) = "$name — ${host.string(R.string.bc_op_col_wez_short)}: 50%"
        assertTrue(label("A") in dialog.texts())
        // Order RIGHT: by azimuth clockwise from the current target.
        dialog.click(host.string(R.string.fd_action_next_target))
        // Going clockwise from A at 10°, C at 100° comes before B at 200°.
        assertTrue(label("C") in dialog.texts())
        dialog.click(host.string(R.string.fd_action_next_target))
        assertTrue(label("B") in dialog.texts())

        dialog.click(host.string(R.string.fd_action_save_hit))
        // Hitting B logs it and the dialog moves on, wrapping from the largest azimuth back to A.
        host.waitUntil { label("A") in dialog.texts() }
        assertTrue(host.line(R.string.fd_speaker_spotter, R.string.fd_line_hit) in dialog.texts())
        assertEquals("B", host.plugin.shotLogStore()!!.all().single().target.uid)
    }

    @Test
    fun fireDialogWithoutOpTargetsSaysThereAreNone() {
        val host = open()
        host.press("btnFireDialogOp")
        assertTrue(host.string(R.string.fd_no_targets) in shown().texts())
    }

    @Test
    fun shotLogListsTheDayOpensAnEntryAndDeletesIt() {
        val host = open()
        val entry = ShotLogEntry(
            System.currentTimeMillis(),
            ShotLogEntry.Target("T7", "34U EC 00833 86586", 650.0, 120.0, 1.6, 30.0, 60.0),
            ShotLogEntry.Shooter("34U EC 00000 86000", 101.0, fromOp = true),
            ShotLogEntry.Rifle(".308 test", 100.0, 50.0, 800.0, 168.0, 0.447, "G1", 12.0, "right"),
            ShotLogEntry.Conditions(5.0, 90.0, 15.0, 1013.0, 50.0, 52.0, ShotLogEntry.Conditions.Source.MANUAL, null),
            ShotLogEntry.Holds(2.0, 0.3, -0.5, 0.2),
            wezPercent = 42.0,
        )
        // The entry is appended straight to the store, so the log lists it without going through
        // any fire dialog.
        host.plugin.shotLogStore()!!.append(entry)
        host.press("btnBcTabTools")
        host.press("btnShotLog")
        val log = shown()
        // The log's list is filled after it opens, hence the wait for the target name.
        host.waitUntil { "T7" in log.texts() }

        log.click("T7")
        val detail = shown().texts()
        val context = host.plugin.textContext()!!
        val settings = host.plugin.pluginSettings
        // The detail shows base plus correction: elevation 2.0 + (-0.5) = 1.5 and windage 0.3 +
        // 0.2 = 0.5. It also shows wezPercent 42.0 as "42%" and a check mark for the hit.
        assertTrue(detail.containsAll(listOf(
            host.string(R.string.sl_reference_op), ".308 test", "42%", "✓ " + host.string(R.string.sl_result_hit),
            FireDialogText.rangeWithUnit(context, settings, 650.0),
            host.string(R.string.sl_holds_pair, FireDialogText.elevationFromMil(context, settings, 1.5),
                FireDialogText.windageFromMil(context, settings, 0.5)),
        )))
        shown().dismiss()

        // "X" is the delete control. The confirmation's positive button removes the entry, and the
        // list then switches to its empty text.
        log.click("X")
        val confirm = shown()
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.waitUntil { host.string(R.string.sl_empty) in log.texts() }
        assertTrue(host.plugin.shotLogStore()!!.all().isEmpty())
    }
}
