/*
 * Drives the plug-in's voice feature through a started example host. One test flips the settings'
 * voice switch and waits for the state line on the WATCH tab. The other builds a voice listener on
 * a temporary folder and feeds recognition results straight into the listener that vosk's speech
 * service holds. The dialog helpers walk the window's views and match on text, and
 * ExampleHost.idle runs posted main-looper work before each check. The AudioRecord source set by
 * the second test is cleared after every test.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.widget.TextView
import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.ui.firedialog.FireDialogTarget
import com.belsaren.plugin.voice.VoiceListener
import com.belsaren.plugin.voice.VoiceState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.vosk.android.RecognitionListener
import java.io.File

/**
 * Voice commands: the settings' switch with its state, and recognized phrases moving the fire
 * dialog. The microphone is played through Robolectric's AudioRecord shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class VoiceSectionTest {
    /**
     * Gives each test a fresh folder; the second test builds its voice listener on it.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Clears the AudioRecord source after each test, so the slow silent source from one test never
     * feeds the next.
     */
    @After fun quiet() = ShadowAudioRecord.clearSource()

    /**
     * Starts the host and opens the plug-in pane from the toolbar, which every button press below
     * needs first.
     */
    private fun open(): ExampleHost = ExampleHost.start().also { it.pressToolbarItem() }

    /**
     * Reads strings through the plug-in's own text context, so expected labels match what its
     * dialogs show; throws if that context is null.
     */
    private fun ExampleHost.string(id: Int, vararg args: Any): String = plugin.textContext()!!.getString(id, *args)

    /**
     * Collects the text of every TextView under the dialog's window, for membership checks rather
     * than fixed positions.
     */
    private fun AlertDialog.texts(): List<String> = views(window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun AlertDialog.click(text: String) {
        // Clicks the last matching view, so when a label appears more than once the one drawn
        // latest is used; throws if nothing matches.
        views(window!!.decorView).last { it is TextView && it.text.toString() == text }.performClick()
        // Runs the main looper's posted work, so the click's effects are visible to the next
        // check.
        ExampleHost.idle()
    }

    /** Opens the settings' WATCH tab. */
    private fun ExampleHost.openWatchTab(): AlertDialog {
        // Tools, then Settings; afterwards the settings dialog is the newest AlertDialog.
        press("btnBcTabTools")
        press("btnToolsSettings")
        return ShadowAlertDialog.getLatestAlertDialog()!!.also { it.click(string(R.string.bc_settings_tab_watch)) }
    }

    /** Draws the WATCH tab again until it shows the voice state [word]. */
    private fun ExampleHost.waitForState(settings: AlertDialog, word: Int) {
        // The expected line is the state format filled with the localized state word.
        val shown = string(R.string.bc_voice_state_format, string(word))
        // The voice state changes off the click path, so each round clicks the tab again to redraw
        // it until the line appears.
        waitUntil {
            settings.click(string(R.string.bc_settings_tab_watch))
            shown in settings.texts()
        }
    }

    @Test
    fun voiceSwitchStartsTheListenerWhichFindsNoModelAndStopsIt() {
        val host = open()
        var settings = host.openWatchTab()
        // Before the switch is touched, the state reads off.
        assertTrue(host.string(R.string.bc_voice_state_format, host.string(R.string.bc_voice_state_off)) in settings.texts())
        // Switching on starts the listener; with no model in place the state settles on no-model
        // rather than listening.
        settings.click(host.string(R.string.bc_settings_voice_enabled))
        host.waitForState(settings, R.string.bc_voice_state_no_model)
        settings.dismiss()

        // Saved on: the next start starts it again.
        host.plugin.onStop()
        // onStart brings the listener back from the saved setting; the pane is then reopened from
        // the toolbar before settings can be reached.
        host.plugin.onStart()
        host.pressToolbarItem()
        settings = host.openWatchTab()
        host.waitForState(settings, R.string.bc_voice_state_no_model)
        // Switching off stops the listener and saves the setting as off, which the last assert
        // reads back.
        settings.click(host.string(R.string.bc_settings_voice_enabled))
        host.waitForState(settings, R.string.bc_voice_state_off)
        assertFalse(host.plugin.pluginSettings.voiceEnabled)
    }

    /**
     * Builds a fire-dialog target keyed by id. The per-id values 10, 200 and 100 make the dialog's
     * order run A, C, B, as the phrases below step through it. wez is printed in the dialog as a
     * whole percentage.
     */
    private fun target(id: String, wez: Double) = FireDialogTarget(
        id, id, "", 500.0, mapOf("A" to 10.0, "B" to 200.0, "C" to 100.0).getValue(id), 1.6, TargetPreset.HEAD.toTargetSize(),
        MilSolution(2.0, 0.3), wez, ShotLogEntry.Shooter("", null, fromOp = true), uid = id,
    )

    /** The listener that the SpeechService of [voice] received (vosk's SpeechService offers no getter). */
    private fun listenerOf(voice: VoiceListener): RecognitionListener {
        // Reads a private field by reflection after making it accessible; throws if the field is
        // missing or null.
        fun field(owner: Any, name: String): Any =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
        // Follows speechService, then its reader, then that reader's listener, so results can be
        // handed to the object that handles them.
        return field(field(field(voice, "speechService"), "reader"), "listener") as RecognitionListener
    }

    @Test
    fun phrasesMoveTheFireDialogForwardBackAndShowTheTargetAgain() {
        // The microphone hears silence, at the pace a real one gives it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read waits size × 1000 / SAMPLE_RATE ms. For example, at a rate of 16000, a
            // read of 1600 samples waits 100 ms.
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                try {
                    Thread.sleep(size * 1000L / VoiceListener.SAMPLE_RATE.toLong())
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag, so the reading thread can still see that it was
                    // asked to stop.
                    Thread.currentThread().interrupt()
                }
                // Reports every requested sample as read and leaves the array untouched.
                return size
            }
        })
        // With these two subfolders under the root, start succeeds below instead of reporting no
        // model.
        File(folder.root, "am").mkdir()
        File(folder.root, "graph").mkdir()
        val host = open()
        // Read by the targets lambda on each call, so changing it later changes what the repeat
        // phrase redraws.
        var wezOfA = 50.0
        // The provider is a lambda, so the dialog fetches the targets again on each redraw.
        host.plugin.fireDialogOpTargets = { listOf(target("A", wezOfA), target("B", 50.0), target("C", 50.0)) }
        val voice = host.plugin.buildVoiceListener(folder.root)
        try {
            // start must succeed and leave the state LISTENING before any phrase is fed.
            assertTrue(voice.start())
            assertEquals(VoiceState.LISTENING, voice.state)
            host.press("btnBcTabOp")
            host.press("btnFireDialogOp")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
            // Looks for the row's title line: the name, the short WEZ label and the chance as a
            // whole percent, 50 unless given.
            fun shows(name: String, wez: Int = 50) = "$name — ${host.string(R.string.bc_op_col_wez_short)}: $wez%" in dialog.texts()
            val listener = listenerOf(voice)
            fun hear(text: String) {
                // Hands the listener a final result in the recognizer's JSON shape, with the
                // phrase under text, then idles so the dialog redraws.
                listener.onResult("{\"text\" : \"$text\"}")
                ExampleHost.idle()
            }
            assertTrue(shows("A"))
            // Half a phrase moves nothing.
            listener.onPartialResult("{\"partial\" : \"snajper dalej\"}")
            // A partial result leaves A shown; only a final result moves the dialog.
            assertTrue(shows("A"))
            // Forward from A lands on C, then on B: the dialog's order, not the order of the
            // provider's list.
            hear("snajper dalej")
            assertTrue(shows("C"))
            hear("snajper następny")
            assertTrue(shows("B"))
            // Back from B returns to C; the capitalised phrase next shows that matching ignores
            // case.
            hear("snajper wstecz")
            assertTrue(shows("C"))
            hear("Snajper Poprzedni")
            assertTrue(shows("A"))
            // A's new chance of 80 appears only after the repeat phrase redraws the current target
            // from the provider.
            wezOfA = 80.0
            hear("snajper powtórz")
            assertTrue(shows("A", 80))
        } finally {
            // dispose runs even when an assert fails, so the recording does not outlive the test.
            voice.dispose()
        }
    }
}
