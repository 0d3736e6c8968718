/*
 * Builds a three-tab editor for one OP target and turns the edited fields back into a Values
 * object for the caller. show() creates every field from the current values and splits them across
 * the general, extra and journal pages. DialogTabBar toggles which page is visible. On save the
 * fields are parsed: a blank or unreadable number becomes null in the WEZ override, and the
 * previous value is kept for the height. The height is shown in the unit the settings choose for
 * target height and is converted back to metres only when its text changed; the dialog closes only
 * when onSave accepts the result.
 */
package com.belsaren.plugin.ui.op

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belsaren.plugin.PolaLiczbowe
import com.belsaren.plugin.R
import com.belsaren.plugin.ballistic.tools.TargetWezOverride
import com.belsaren.plugin.ballistic.tools.WezSettings
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.settings.MeasurementUnit
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.ui.common.DialogTabBar
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.ui.firedialog.FireDialogText
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Edits one OP target: name, MGRS position and height above the ground (general tab), note, tags,
 * target size and the WEZ values that hold for this target only (extra tab), and its shots in the
 * log (journal tab). Empty size and WEZ fields take the tools' values.
 */
internal class OpTargetEditDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    /** What the target holds now. */
    private val values: Values,
    /** The settings: the height's unit and the journal's distances. */
    private val settings: PluginSettings,
    /** The tools' WEZ values, which the empty fields take. */
    private val globalWez: WezSettings,
    /** The target's WEZ as the table shows it. */
    private val wezResult: String,
    /** The target's shots in the log, newest first. */
    private val journal: List<ShotLogEntry>,
    /** Moves the map to the target. */
    private val onGoto: () -> Unit,
    /** Saves the edited values; returns true when the dialog may close. */
    private val onSave: (Values) -> Boolean,
) {
    /** The values of a target the dialog shows and edits; [heightAboveGroundMeters] in metres. */
    data class Values(
        val name: String,
        val mgrs: String,
        val heightAboveGroundMeters: Double,
        val note: String,
        val tags: String,
        val wez: TargetWezOverride,
    )

    /**
     * The declaration order is the order of the tabs given to DialogTabBar, and each page is keyed
     * by its entry.
     */
    private enum class Tab(val labelRes: Int) {
        GENERAL(R.string.bc_op_edit_tab_general),
        EXTRA(R.string.bc_op_edit_tab_extra),
        JOURNAL(R.string.bc_op_edit_tab_journal),
    }

    /**
     * Resolved once when the dialog is created; the shown height and the parsed height both go
     * through this unit.
     */
    private val heightUnit: MeasurementUnit = settings.unitFor(UnitQuantity.TARGET_HEIGHT)

    fun show() {
        if (activity.isFinishing || activity.isDestroyed) return
        lateinit var dialog: AlertDialog
        val wez = values.wez
        // The tools' uncertainty values, which supply the hints of the group and the three sigma
        // fields.
        val global = globalWez.uncertainty
        val name = field(R.string.bc_op_edit_target_name_hint, values.name, InputType.TYPE_CLASS_TEXT)
        val mgrs = field(R.string.bc_bulk_hint_mgrs, values.mgrs,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        // The height as first shown, rounded to the unit's decimals; it is kept so that saving can
        // tell whether the user changed it.
        val shownHeight = fmt(heightUnit.fromModel(values.heightAboveGroundMeters), heightUnit.decimals)
        val height = field(R.string.bc_op_edit_target_height_hint, shownHeight, PolaLiczbowe.inputType(heightUnit.decimals, false))
        val note = field(R.string.bc_op_edit_target_note_hint, values.note, InputType.TYPE_CLASS_TEXT)
        val tags = field(R.string.bc_op_edit_target_tags_hint, values.tags, InputType.TYPE_CLASS_TEXT)
        // Each WEZ field shows the target's own value, or stays empty with the tools' value in its
        // hint; width and height fall back on the tools' target size, the other four on its
        // uncertainty.
        val width = wezField(wez.widthCm, globalWez.target.widthCm)
        val targetHeight = wezField(wez.heightCm, globalWez.target.heightCm)
        val group = wezField(wez.groupMoa, global.groupSizeMoa)
        val windSigma = wezField(wez.windSigmaMps, global.windSigmaMps)
        val mvSigma = wezField(wez.muzzleVelocitySigmaMps, global.muzzleVelocitySigmaMps)
        val rangeSigma = wezField(wez.rangeSigmaMeters, global.rangeSigmaMeters)

        val general = column(
            label(pluginContext.getString(R.string.bc_op_edit_target_name)), name,
            label(pluginContext.getString(R.string.bc_op_edit_target_mgrs)), mgrs,
            label(pluginContext.getString(R.string.bc_label_with_unit,
                pluginContext.getString(R.string.bc_op_edit_target_height_agl), pluginContext.getString(heightUnit.symbolResId))),
            height,
            button(R.string.bc_op_edit_target_goto, onGoto),
        )
        val extra = column(
            label(pluginContext.getString(R.string.bc_op_edit_target_note)), note,
            label(pluginContext.getString(R.string.bc_op_edit_target_tags)), tags,
            label(pluginContext.getString(R.string.bc_op_wez_override_hint)),
            label(pluginContext.getString(R.string.bc_op_edit_target_size)),
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Zero width and weight 1 make the two size fields share the row equally.
                addView(width, LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(targetHeight, LinearLayout.LayoutParams(0, WRAP, 1f))
            },
            label(pluginContext.getString(R.string.bc_op_target_size_default,
                plain(globalWez.target.widthCm), plain(globalWez.target.heightCm))),
            label(pluginContext.getString(R.string.bc_op_wez_group_moa)), group,
            label(pluginContext.getString(R.string.bc_op_wez_wind_sigma)), windSigma,
            label(pluginContext.getString(R.string.bc_op_wez_mv_sigma)), mvSigma,
            label(pluginContext.getString(R.string.bc_op_wez_range_sigma)), rangeSigma,
            label(pluginContext.getString(R.string.bc_op_wez_result, wezResult)),
        )
        // The journal page holds only labels: one per shot line, or the single empty-history line.
        val journalView = column(*journalLines().map(::label).toTypedArray())
        val pages = mapOf(Tab.GENERAL to general, Tab.EXTRA to extra, Tab.JOURNAL to journalView)
        // The callback gets the selected tab, shows its page and sets the other two to GONE.
        val tabBar = DialogTabBar(activity, pluginContext, Tab.entries, { pluginContext.getString(it.labelRes) }) { shown ->
            pages.forEach { (tab, page) -> page.visibility = if (tab == shown) View.VISIBLE else View.GONE }
        }

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(tabBar.view)
            // All three pages are added under the tab bar; the tab selection below decides which
            // one is visible.
            pages.values.forEach(::addView)
            addView(button(R.string.bc_action_save) {
                // Gives null for blank or unparsable text.
                fun number(field: EditText) = PolaLiczbowe.parseDecimal(field.text?.toString())
                val edited = Values(
                    name = name.text?.toString().orEmpty().trim().ifEmpty { values.name },
                    mgrs = mgrs.text?.toString().orEmpty(),
                    // A height left as shown or no number keeps the target's height (not rounded to the shown decimals).
                    heightAboveGroundMeters = number(height)?.takeIf { height.text.toString() != shownHeight }
                        ?.let(heightUnit::toModel) ?: values.heightAboveGroundMeters,
                    note = note.text?.toString().orEmpty(),
                    tags = tags.text?.toString().orEmpty(),
                    wez = TargetWezOverride(
                        number(width), number(targetHeight), number(group), number(windSigma), number(mvSigma), number(rangeSigma),
                    ),
                )
                // On false the dialog stays open with the typed values intact.
                if (onSave(edited)) dialog.dismiss()
            })
        }
        // Runs the page switch once before showing, so that only the general page is visible at
        // open.
        tabBar.select(Tab.GENERAL)
        dialog = AlertDialog.Builder(activity).setView(ScrollView(activity).apply { addView(root) })
            .createRequester(activity, pluginContext.getString(R.string.bc_op_edit_target_title),
                pluginContext.getString(R.string.common_close))
        dialog.show()
    }

    /** One line per shot: when, hit or miss, and the distance. */
    private fun journalLines(): List<String> {
        // An empty journal still gives one line, so the page is never blank.
        if (journal.isEmpty()) return listOf(pluginContext.getString(R.string.sl_target_history_empty))
        // The fixed pattern and Locale.US keep the digits Latin whatever the device language;
        // times are rendered in the device's default time zone.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return journal.map {
            val result = pluginContext.getString(if (it.hit) R.string.sl_result_hit else R.string.sl_result_miss)
            // Two spaces separate time, result and distance; the distance goes through the shared
            // range text in the settings' unit.
            time.format(Date(it.timestampMs)) + "  " + result + "  " +
                FireDialogText.rangeWithUnit(pluginContext, settings, it.target.distanceMeters)
        }
    }

    /**
     * Single-line field with the given input type, prefilled with the value.
     */
    private fun field(hintRes: Int, value: String, type: Int): EditText = EditText(activity).apply {
        inputType = type
        hint = pluginContext.getString(hintRes)
        isSingleLine = true
        setText(value)
    }

    /** A WEZ field holding the target's own value; empty, its hint names the tools' value. */
    private fun wezField(value: Double?, global: Double): EditText = EditText(activity).apply {
        // Unsigned decimals only: no minus sign can be typed.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        hint = pluginContext.getString(R.string.bc_op_wez_hint_global, plain(global))
        isSingleLine = true
        // A null override leaves the field empty, so its hint with the tools' value shows.
        setText(value?.let(::plain).orEmpty())
    }

    private fun label(text: String): TextView = TextView(activity).apply {
        this.text = text
        setPadding(0, dp(6), 0, dp(2))
    }

    private fun column(vararg views: View): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    private fun button(resId: Int, onClick: () -> Unit): Button = Button(activity).apply {
        text = pluginContext.getString(resId)
        isAllCaps = false
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(4) }
        setOnClickListener { onClick() }
    }

    /**
     * Locale.US keeps the decimal point a dot; 1.75 with one decimal gives "1.8", and with zero
     * decimals gives "2".
     */
    private fun fmt(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

    /** A number as typed: no trailing zeros, no exponent (0.75, 30). */
    private fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    /**
     * Converts dp to pixels by the screen density, truncating.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }
}
