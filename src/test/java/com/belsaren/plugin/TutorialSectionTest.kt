/*
 * Walks the in-pane tutorial through every step from both of its entry points. startTutorial opens
 * it from the tools section or from the About dialog and accepts the start prompt, whose message
 * carries the step count. pressCard clicks the card's buttons by label. After each move, assertAt
 * checks that the step's section and tab are current, that the card shows its title and progress,
 * and that the anchor lies inside the scroll view.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.tutorial.TutorialSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class TutorialSectionTest {
    /**
     * The step list's size sets the counts in the prompt and the progress text, and the loop below
     * visits every step.
     */
    private val steps = TutorialSteps.INSTANCE.all

    private fun ExampleHost.string(id: Int, vararg args: Any): String = plugin.textContext()!!.getString(id, *args)

    private fun ExampleHost.shownTexts(): List<String> =
        views(view("paneRoot")).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun ExampleHost.pressCard(label: Int) {
        // single requires exactly one visible view with the label; none, or a duplicate, fails the
        // test.
        views(view("paneRoot")).single { it is TextView && it.isShown && it.text.toString() == string(label) }.performClick()
        ExampleHost.idle()
    }

    /** Starts the tutorial from the tools section's button (or About's) and its start prompt. */
    private fun ExampleHost.startTutorial(fromAbout: Boolean) {
        press("btnBcTabTools")
        if (fromAbout) {
            press("btnToolsAbout")
            // About's negative button leads to the same start prompt as the tools button.
            ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            ExampleHost.idle()
        } else {
            press("btnToolsTutorial")
        }
        val prompt = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(views(prompt.window!!.decorView).any { it is TextView && it.text.toString() == string(R.string.bc_tut_start_message, steps.size) })
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ExampleHost.idle()
    }

    /** The step's section is the one shown, the card shows its title and place, and its anchor (from its top) is scrolled into view. */
    private fun ExampleHost.assertAt(index: Int) {
        val step = steps[index]
        val section = view<View>(sectionOf(BelsaRenPluginKt.toBcTab(step.tab)))
        assertTrue(section.isShown)
        assertEquals(BelsaRenPluginKt.toBcTab(step.tab), plugin.currentTab)
        val texts = shownTexts()
        assertTrue(string(step.titleRes) in texts)
        assertTrue(string(R.string.bc_tut_progress, index + 1, steps.size) in texts)
        val scroll = view<ScrollView>("paneScroll")
        val anchor = scroll.findViewById<View>(step.anchorViewId)
        // Only the y coordinate is used: the anchor's top must be at or below the scroll view's
        // top and above its bottom.
        val anchorPlace = IntArray(2).also(anchor::getLocationOnScreen)[1]
        val scrollPlace = IntArray(2).also(scroll::getLocationOnScreen)[1]
        assertTrue("step ${index + 1}", anchorPlace >= scrollPlace && anchorPlace < scrollPlace + scroll.height)
    }

    /**
     * The when has no else branch, so any new BcTab value must be mapped here before this
     * compiles.
     */
    private fun sectionOf(tab: BcTab) = when (tab) {
        BcTab.OP -> "bcSectionOp"
        BcTab.TARGETS -> "bcSectionTargets"
        BcTab.RETICLE -> "bcSectionReticle"
        BcTab.TABLES -> "bcSectionTables"
        BcTab.RIFLE -> "bcSectionRifle"
        BcTab.CONDITIONS -> "bcSectionConditions"
        BcTab.TOOLS -> "bcSectionTools"
    }

    @Test
    fun tutorialStepsAcrossTheTabsBackExitAndFinish() {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        host.startTutorial(fromAbout = false)
        host.assertAt(0)
        host.pressCard(R.string.bc_tut_next)
        host.assertAt(1)
        host.pressCard(R.string.bc_tut_prev)
        host.assertAt(0)
        host.pressCard(R.string.bc_tut_exit)
        // Exit closes the card, so the step 1 progress text is no longer shown.
        assertFalse(host.string(R.string.bc_tut_progress, 1, steps.size) in host.shownTexts())

        host.startTutorial(fromAbout = true)
        // The second run starts again at step 0 and steps forward to the last step. There Next is
        // gone, and Finish closes the card and opens the done dialog.
        for (index in 1 until steps.size) {
            host.pressCard(R.string.bc_tut_next)
            host.assertAt(index)
        }
        assertFalse(host.string(R.string.bc_tut_next) in host.shownTexts())
        host.pressCard(R.string.bc_tut_finish)
        assertFalse(host.string(R.string.bc_tut_finish) in host.shownTexts())
        val done = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(done.isShowing)
        assertTrue(views(done.window!!.decorView).any { it is TextView && it.text.toString() == host.string(R.string.bc_tut_done_message) })
    }
}
