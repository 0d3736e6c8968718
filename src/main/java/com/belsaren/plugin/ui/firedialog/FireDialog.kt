package com.belsaren.plugin.ui.firedialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.belsaren.plugin.PolaLiczbowe
import com.belsaren.plugin.R
import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.ballistic.tools.TargetSize
import com.belsaren.plugin.firedialog.FireDialogCompletionPlan
import com.belsaren.plugin.firedialog.FireDialogInput
import com.belsaren.plugin.firedialog.FireDialogLine
import com.belsaren.plugin.firedialog.FireDialogScript
import com.belsaren.plugin.firedialog.FireDialogTargetLabel
import com.belsaren.plugin.firedialog.MissCorrection
import com.belsaren.plugin.firedialog.Speaker
import com.belsaren.plugin.firedialog.TargetSequence
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.journal.ShotLogStore
import com.belsaren.plugin.settings.MeasurementUnit
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.ui.common.actionButton
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.ui.common.labelledRow
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONException

/**
 * The fire dialog: the spotter's and shooter's calls for one target at a time, in the settings'
 * variant and with the target's current solution. A miss is entered as a correction (right and up
 * positive, in the settings' angular unit) and called with the corrected hold; "save hit" appends
 * the shot to the shot log and moves on to the next target in the settings' order, or closes.
 * Targets already hit stay above the current one with their calls. Voice commands go to the next
 * target, back to the one shown before, or show the current one again.
 *
 * [targets] is read again on each [refresh]; [logEntry] builds the logged shot from a target and
 * the correction in mil, or gives null when the rifle or the conditions are missing.
 */
internal class FireDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    private val settings: PluginSettings,
    private val targets: () -> List<FireDialogTarget>,
    private val store: ShotLogStore,
    private val logEntry: (FireDialogTarget, MilSolution) -> ShotLogEntry?,
    private val onDismiss: () -> Unit,
) {
    /** Appends run off the main thread, one after the other. */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private lateinit var dialog: AlertDialog
    private lateinit var scroll: ScrollView
    private lateinit var targetLabel: TextView
    private lateinit var lines: LinearLayout
    private lateinit var status: TextView
    private lateinit var lateral: EditText
    private lateinit var vertical: EditText

    private var currentId: String? = null
    private val served = HashSet<String>()
    private val hit = HashSet<String>()
    /** The targets shown before the current one, latest last. */
    private val shown = ArrayList<String>()
    /** The calls of the targets hit since the start, in order. */
    private val history = ArrayList<List<FireDialogLine>>()
    /** Why there is no next target; cleared when the target changes. */
    private var message: String? = null

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        targetLabel = TextView(activity).apply { setTypeface(typeface, Typeface.BOLD); textSize = 16f }
        lines = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(activity)
        lateral = correctionField()
        vertical = correctionField()
        val symbol = FireDialogText.angularSymbol(pluginContext, settings)
        root.addView(targetLabel)
        root.addView(lines)
        root.addView(status)
        root.addView(TextView(activity).apply {
            text = pluginContext.getString(R.string.fd_correction_header)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, 0)
        })
        root.addView(activity.labelledRow(pluginContext.getString(R.string.fd_correction_lateral_label, symbol), lateral))
        root.addView(activity.labelledRow(pluginContext.getString(R.string.fd_correction_vertical_label, symbol), vertical))
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(activity.actionButton(pluginContext.getString(R.string.fd_action_save_hit)) { saveHit() })
            addView(activity.actionButton(pluginContext.getString(R.string.fd_action_next_target)) { next() })
            addView(activity.actionButton(pluginContext.getString(R.string.fd_action_restart)) { restart() })
        })
        if (settings.voiceEnabled) {
            root.addView(TextView(activity).apply { text = pluginContext.getString(R.string.fd_voice_hint); textSize = 12f })
        }
        scroll = ScrollView(activity).apply { addView(root) }
        dialog = AlertDialog.Builder(activity).setView(scroll).createRequester(
            activity, pluginContext.getString(R.string.fd_title), pluginContext.getString(R.string.fd_action_close),
        )
        // A save still queued is finished; its result then only shows its message.
        dialog.setOnDismissListener { worker.shutdown(); onDismiss() }
        dialog.show()
        render()
    }

    /** Shows the targets again as they are now: called when a WEZ or the solution changes. */
    fun refresh() {
        if (dialog.isShowing) render()
    }

    /** Moves on to the next target in the settings' order, or says why there is none. */
    fun next() {
        val id = currentId ?: return
        served += id
        val nextId = nextTarget(id)
        if (nextId == null) {
            message = pluginContext.getString(
                if (targets().all { it.id in hit }) R.string.fd_all_targets_destroyed else R.string.fd_targets_exhausted,
            )
            render()
            return
        }
        shown += id
        moveTo(nextId)
    }

    /** Goes back to the target shown before the current one, if any. */
    fun previous() {
        moveTo(shown.removeLastOrNull() ?: return)
    }

    /** Shows the current target's lines again, as they are now. */
    fun repeat() {
        render()
        scrollToCurrent()
    }

    private fun restart() {
        served.clear()
        hit.clear()
        shown.clear()
        history.clear()
        currentId = null
        moveTo(null)
    }

    private fun moveTo(id: String?) {
        currentId = id
        message = null
        // Clearing the fields renders through their watchers; render once more for fields already empty.
        lateral.setText("")
        vertical.setText("")
        render()
        scrollToCurrent()
    }

    private fun scrollToCurrent() {
        scroll.post { scroll.smoothScrollTo(0, lines.top + (lines.getChildAt(lines.childCount - 1)?.top ?: 0)) }
    }

    private fun saveHit() {
        val target = current() ?: return
        if (target.solution == null) {
            toast(R.string.fd_no_solution)
            return
        }
        val correction = correction()
        val entry = logEntry(
            target,
            MilSolution(FireDialogText.toMil(settings, correction.verticalSigned), FireDialogText.toMil(settings, correction.lateralSigned)),
        )
        if (entry == null) {
            toast(R.string.fd_save_failed)
            return
        }
        val calls = callsOf(target) + FireDialogScript.afterShot(null, null)
        worker.execute {
            val saved = try {
                store.append(entry)
                true
            } catch (_: IOException) {
                false
            } catch (_: JSONException) {
                false
            }
            main.post {
                toast(if (saved) R.string.fd_saved else R.string.fd_save_failed)
                if (saved && dialog.isShowing) afterSave(target.id, calls)
            }
        }
    }

    private fun afterSave(id: String, calls: List<FireDialogLine>) {
        hit += id
        history += calls
        val nextId = nextTarget(id)
        shown += id
        when (FireDialogCompletionPlan.INSTANCE.afterSuccessfulSave(nextId != null)) {
            FireDialogCompletionPlan.Action.ADVANCE_AND_SCROLL -> moveTo(nextId)
            FireDialogCompletionPlan.Action.CLOSE -> dialog.dismiss()
        }
    }

    private fun nextTarget(fromId: String): String? {
        val all = targets()
        val byId = all.associateBy { it.id }
        return TargetSequence.next(
            all.map { TargetSequence.Entry(it.id, it.azimuthDegrees) }, fromId, settings.targetOrder, served, hit,
        ) { from, to -> between(byId.getValue(from), byId.getValue(to)) }
    }

    /** Distance between two targets from their distances and azimuths from the same position. */
    private fun between(a: FireDialogTarget, b: FireDialogTarget): Double {
        val angle = Math.toRadians(a.azimuthDegrees - b.azimuthDegrees)
        val squared = a.distanceMeters * a.distanceMeters + b.distanceMeters * b.distanceMeters -
            2 * a.distanceMeters * b.distanceMeters * cos(angle)
        return sqrt(squared.coerceAtLeast(0.0))
    }

    private fun current(): FireDialogTarget? = targets().firstOrNull { it.id == currentId }

    private fun render() {
        val all = targets()
        val target = all.firstOrNull { it.id == currentId } ?: all.firstOrNull()
        currentId = target?.id
        lines.removeAllViews()
        for (calls in history) lines.addView(block(calls))
        if (target == null) {
            targetLabel.text = ""
            status.text = pluginContext.getString(R.string.fd_no_targets)
            return
        }
        targetLabel.text = FireDialogTargetLabel.format(
            target.name, target.wezPercent,
            pluginContext.getString(R.string.bc_op_col_wez_short), pluginContext.getString(R.string.fd_wez_pending),
        )
        lines.addView(block(callsOf(target)))
        status.text = if (target.solution == null) pluginContext.getString(R.string.fd_no_solution) else message.orEmpty()
    }

    /** The script of [target] with its solution and, after a miss, the correction calls. */
    private fun callsOf(target: FireDialogTarget): List<FireDialogLine> {
        val solution = target.solution
        val range = FireDialogText.rangeWithUnit(pluginContext, settings, target.distanceMeters)
        val input = FireDialogInput(
            FireDialogText.targetDescription(pluginContext, sizeLabel(target.size), target.azimuthDegrees, range),
            range,
            solution?.let { FireDialogText.elevationFromMil(pluginContext, settings, it.elevationMil) },
            solution?.let { FireDialogText.windageFromMil(pluginContext, settings, it.windageMil) },
        )
        val script = FireDialogScript.build(input, settings.fireDialogVariant)
        val correction = correction()
        val phrase = FireDialogText.correctionPhrase(pluginContext, correction) ?: return script
        val hold = solution?.let {
            FireDialogText.correctedHold(
                pluginContext, settings, it.elevationMil, MeasurementUnit.MOA.fromModel(it.elevationMil),
                it.windageMil, MeasurementUnit.MOA.fromModel(it.windageMil), correction,
            )
        }
        return script + FireDialogScript.afterShot(phrase, hold)
    }

    private fun correction(): MissCorrection.Result = MissCorrection.ofSigned(
        PolaLiczbowe.parseDecimal(lateral.text?.toString()),
        PolaLiczbowe.parseDecimal(vertical.text?.toString()),
    )

    /** The target's size as the spotter calls it: a preset's name, or its width and height. */
    private fun sizeLabel(size: TargetSize): String {
        val preset = TargetPreset.values().firstOrNull {
            it != TargetPreset.CUSTOM && it.widthCm == size.widthCm && it.heightCm == size.heightCm
        }
        return when (preset) {
            TargetPreset.HEAD -> pluginContext.getString(R.string.fd_size_head)
            TargetPreset.TORSO -> pluginContext.getString(R.string.fd_size_torso)
            TargetPreset.SILHOUETTE -> pluginContext.getString(R.string.fd_size_silhouette)
            TargetPreset.VEHICLE -> pluginContext.getString(R.string.fd_size_vehicle)
            else -> pluginContext.getString(
                R.string.fd_size_custom,
                String.format(Locale.US, "%.0f", size.widthCm), String.format(Locale.US, "%.0f", size.heightCm),
            )
        }
    }

    private fun block(calls: List<FireDialogLine>): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        for (line in calls) {
            addView(TextView(activity).apply {
                val speaker = FireDialogText.speaker(pluginContext, line.speaker)
                val said = FireDialogText.line(pluginContext, line)
                text = if (speaker == null) said else "$speaker: $said"
                when {
                    line.emphasis -> setTypeface(typeface, Typeface.BOLD)
                    line.speaker == Speaker.NARRATOR -> setTypeface(typeface, Typeface.ITALIC)
                }
            })
        }
    }

    private fun correctionField(): EditText = EditText(activity).apply {
        inputType = PolaLiczbowe.inputType(1, true)
        layoutParams = LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT)
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = render()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    private fun toast(textRes: Int) {
        Toast.makeText(activity, pluginContext.getString(textRes), Toast.LENGTH_SHORT).show()
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
