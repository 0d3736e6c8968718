package com.belsaren.plugin.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.atakmap.app.ATAKActivity
import com.atakmap.app.HostServiceController
import com.atakmap.app.HostUIService
import com.belsaren.plugin.BelsaRenPlugin
import com.belsaren.plugin.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: plays ATAK's part under Robolectric. It makes the host activity with the map, hands
 * BelsaRen its context and services, starts it, presses its toolbar item and reports what the pane
 * shows: the visible texts on the console and a picture in target/belsaren-pane.png.
 * `-Dbelsaren.press=btnBcTabRifle,...` presses those views (by id name) first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = HostExample.SCREEN)
class HostExample {
    @Test
    fun run() {
        val host = ExampleHost.start()
        // The pane only exists once the toolbar item has been pressed, so presses by id name come
        // after it.
        host.pressToolbarItem()
        // Each comma-separated id name is trimmed and empty entries are dropped, so an unset
        // property or a trailing comma presses nothing. The presses run in order, after the pane
        // is open.
        System.getProperty("belsaren.press", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach(host::press)
        println("== BelsaRen pane shows:")
        host.visibleTexts().forEach(::println)
        val png = File("target/belsaren-pane.png")
        host.screenshot(png)
        println("== picture: ${png.absolutePath}")
    }

    companion object {
        /**
         * At mdpi one dp is one pixel, so the pane is laid out at 1280 by 800 dp in landscape.
         */
        const val SCREEN = "w1280dp-h800dp-land-mdpi"
    }
}

/** The host that the example and the tests drive: ATAK's activity and services, and the started plug-in. */
class ExampleHost private constructor(val activity: ATAKActivity, val plugin: BelsaRenPlugin) {

    fun pressToolbarItem() {
        // The plug-in's item is taken as the toolbar's first child. idle() then runs the work the
        // click posted.
        activity.toolbar.getChildAt(0).performClick()
        idle()
    }

    /** Presses the view with this id name, as a person would. */
    fun press(idName: String) {
        view<View>(idName).performClick()
        idle()
    }

    /** Types [text] into the field with this id name, replacing what it held, and leaves it. */
    fun type(idName: String, text: String) {
        val field = view<EditText>(idName)
        field.requestFocus()
        field.setText(text)
        // setText alone does not leave the field. Calling its focus listener with false runs what
        // leaving it runs, such as the plug-in's range clamp.
        field.onFocusChangeListener?.onFocusChange(field, false)
        idle()
    }

    /** Types the tests' rifle (zeroed at 100 m, 800 m/s, 168 gr, BC 0.447, 1:12") into the rifle tab. */
    fun fillRifle() {
        press("btnBcTabRifle")
        type("etZeroDistance", "100"); type("etScopeHeight", "50"); type("etMuzzleVelocity", "800")
        type("etBulletWeight", "168"); type("etBallisticCoeff", "0.447"); type("etTwistRate", "12")
    }

    /** Places the OP at the MGRS text [mgrs] and closes the explanation that follows the first placing. */
    fun placeOp(mgrs: String) {
        press("btnPlaceOp")
        answerDialog(R.string.bc_op_place_coords_action, mgrs)
        ShadowDialog.getLatestDialog().takeIf { it.isShowing }?.dismiss()
    }

    /** Adds OP targets in bulk, one MGRS [rows] entry a row. */
    fun addTargets(vararg rows: String) {
        press("btnAddTargets")
        answerDialog(R.string.bc_bulk_submit, *rows)
    }

    /** Types [rows] into the latest dialog's fields, one a field, and presses its button [label]. */
    private fun answerDialog(label: Int, vararg rows: String) {
        // A new field can appear as the last one is typed in, so the fields are looked up again each time.
        val dialog = { views(ShadowDialog.getLatestDialog().window!!.decorView) }
        // The row at each index goes into the field at that index, counted depth-first through the
        // dialog's views.
        rows.forEachIndexed { index, row -> dialog().filterIsInstance<EditText>()[index].setText(row) }
        // The button is found by the text the plug-in's context gives for [label].
        val text = plugin.textContext()!!.getString(label)
        dialog().filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
        idle()
    }

    /** Lets the host run (main thread and background work) until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) {
        // This allows at most 1000 rounds of 10 ms sleep, about 10 s plus the idle time. Sleeping
        // lets background threads move on.
        repeat(WAIT_ROUNDS) {
            idle()
            if (condition()) return
            Thread.sleep(WAIT_STEP_MS)
        }
        throw AssertionError("the host did not get there in time")
    }

    /**
     * Answers the plug-in's pending document request (open or create) as the host's picker would:
     * with [file], or cancelled when it is null.
     */
    fun answerDocument(file: File?) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        val uri = file?.let(Uri::fromFile)
        // A cancel carries no data. An OK carries the file's URI as the intent's data.
        shadow.receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) })
        idle()
    }

    /** The text of the text view with this id name. */
    fun text(idName: String): String = view<TextView>(idName).text.toString()

    fun <T : View> view(idName: String): T =
        activity.findViewById(activity.resources.getIdentifier(idName, "id", activity.packageName))

    fun visibleTexts(): List<String> = texts(activity.window.decorView)

    fun screenshot(file: File) {
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, so the window must already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument does not change the picture.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * A view that is not shown, or that sits under a hidden parent, adds nothing. Blank texts are
     * dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        fun start(): ExampleHost {
            // setup() takes the activity through create, start and resume, so its views are laid
            // out.
            val activity = Robolectric.buildActivity(ATAKActivity::class.java).setup().get()
            val plugin = BelsaRenPlugin(HostServiceController(activity.applicationContext, HostUIService(activity)))
            // The plug-in is started before the host is returned, so its toolbar item is there for
            // pressToolbarItem.
            plugin.onStart()
            return ExampleHost(activity, plugin)
        }

        /** [root] and every view below it. */
        fun views(root: View): List<View> =
            listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

        /**
         * Runs what the main thread has due now. A view that animates itself (the snake game) posts
         * its next frame from each frame, so the run stops after [MAX_IDLE_TASKS] tasks.
         */
        fun idle() {
            val looper = shadowOf(Looper.getMainLooper())
            repeat(MAX_IDLE_TASKS) {
                // Tasks run one at a time, so work posted by a task also runs within this call.
                // The loop stops as soon as nothing is due.
                if (looper.isIdle) return
                looper.runOneTask()
            }
        }

        private const val MAX_IDLE_TASKS = 10_000

        private const val WAIT_ROUNDS = 1000
        private const val WAIT_STEP_MS = 10L
    }
}
