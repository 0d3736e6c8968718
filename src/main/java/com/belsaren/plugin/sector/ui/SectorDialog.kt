package com.belsaren.plugin.sector.ui

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.belsaren.plugin.R
import com.belsaren.plugin.sector.ObservationSector
import com.belsaren.plugin.sector.SectorError
import com.belsaren.plugin.sector.SectorValidation
import com.belsaren.plugin.ui.common.createRequester

import kotlin.math.roundToInt

/**
 * Numeric editor for the [ObservationSector].
 *
 * Apply only runs once the whole sector validates; validation errors are rendered
 * inline rather than silently clamped.
 *
 * @property uiContext Themed/UI-capable context used to build the views.
 * @property textContext Plain plugin context used only for plugin string resources.
 * @property initial The sector to edit.
 * @property sectorExists Whether a real sector already exists — controls whether
 * the remove button is shown at all.
 * @property canFitToTargets Whether the fit-to-targets button is enabled.
 * @property warnNotCovered Shows the not-covered warning; never enforced by validation.
 * @property onApply Called with the user's valid, edited sector.
 * @property onPickOnMap Called with the user's current valid sector to hand off to
 * the map-pick flow.
 * @property onFitToTargets Called when the user asks to fit the sector to the targets.
 * @property onRemove Called when the user removes the sector.
 */
class SectorDialog(
    private val uiContext: Context,
    private val textContext: Context,
    private val initial: ObservationSector,
    private val sectorExists: Boolean,
    private val canFitToTargets: Boolean,
    private val warnNotCovered: Boolean,
    private val onApply: (ObservationSector) -> Unit,
    private val onPickOnMap: (ObservationSector) -> Unit,
    private val onFitToTargets: () -> Unit,
    private val onRemove: () -> Unit,
) {

    /** Dialog-local density-pixel conversion so padding scales on high-DPI screens. */
    private fun dp(value: Int): Int =
        (value * uiContext.resources.displayMetrics.density).roundToInt()

    private fun label(resId: Int): TextView = TextView(uiContext).apply {
        text = textContext.getString(resId)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    /** User-facing message for a single [SectorError]. */
    private fun messageFor(e: SectorError): String = textContext.getString(
        when (e) {
            SectorError.AXIS_RANGE -> R.string.bc_sector_error_axis
            SectorError.WIDTH_RANGE -> R.string.bc_sector_error_width
            SectorError.RANGE_RANGE -> R.string.bc_sector_error_range
        }
    )

    private fun numberField(initialText: String): EditText = EditText(uiContext).apply {
        // TYPE_CLASS_NUMBER without the signed or decimal flags, so the keyboard offers whole
        // non-negative numbers only.
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(initialText)
    }

    private fun rowButton(resId: Int): Button = Button(uiContext).apply {
        text = textContext.getString(resId)
        // Zero width with weight 1 makes the buttons in a row share the width equally.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }

    /**
     * Blank or non-numeric text becomes -1 rather than failing to parse, so validate() rejects it
     * and shows an inline error instead of the dialog throwing.
     */
    private fun readSector(
        axisField: EditText,
        widthField: EditText,
        rangeField: EditText,
        labelsBox: CheckBox,
    ): ObservationSector = ObservationSector(
        axisAzimuthDegrees = axisField.text.toString().toIntOrNull() ?: -1,
        widthDegrees = widthField.text.toString().toIntOrNull() ?: -1,
        rangeMeters = rangeField.text.toString().toIntOrNull() ?: -1,
        showEdgeLabels = labelsBox.isChecked,
    )

    /**
     * Validates the current form, then either shows its inline error(s) or hides them
     * and invokes [onSector] with the valid sector.
     */
    private fun withValidSector(
        errorBox: TextView,
        axisField: EditText,
        widthField: EditText,
        rangeField: EditText,
        labelsBox: CheckBox,
        onSector: (ObservationSector) -> Unit,
    ) {
        // Validation runs on every click against the current field text; nothing is cached between
        // clicks, so edits made after an error are always re-checked.
        when (val v = readSector(axisField, widthField, rangeField, labelsBox).validate()) {
            is SectorValidation.Invalid -> {
                errorBox.visibility = View.VISIBLE
                // All errors are shown together, one per line, so the user can correct several
                // fields in a single pass.
                errorBox.text = v.errors.joinToString("\n") { messageFor(it) }
            }
            is SectorValidation.Valid -> {
                // Hiding the error box before calling back clears any message left over from an
                // earlier invalid attempt.
                errorBox.visibility = View.GONE
                onSector(v.sector)
            }
        }
    }

    fun show() {
        val content = LinearLayout(uiContext).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(8))
        }

        val etAxis = numberField(initial.axisAzimuthDegrees.toString())
        val etWidth = numberField(initial.widthDegrees.toString())
        val etRange = numberField(initial.rangeMeters.toString())
        val cbLabels = CheckBox(uiContext).apply {
            text = textContext.getString(R.string.bc_sector_edge_labels)
            isChecked = initial.showEdgeLabels
        }
        val btnPick = rowButton(R.string.bc_sector_action_pick)
        val btnFit = rowButton(R.string.bc_sector_action_fit).apply {
            isEnabled = canFitToTargets
        }
        val buttonRow = LinearLayout(uiContext).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btnPick)
            addView(btnFit)
        }

        // The warning is only informational; it is shown or hidden once here and has no effect on
        // Apply.
        val warnView = TextView(uiContext).apply {
            text = textContext.getString(R.string.bc_sector_warning_not_covered)
            visibility = if (warnNotCovered) View.VISIBLE else View.GONE
        }
        val errorView = TextView(uiContext).apply { visibility = View.GONE }

        content.apply {
            addView(buttonRow)
            addView(label(R.string.bc_sector_axis)); addView(etAxis)
            addView(label(R.string.bc_sector_width)); addView(etWidth)
            addView(label(R.string.bc_sector_range)); addView(etRange)
            addView(cbLabels)
            addView(warnView)
            addView(errorView)
        }

        val scroll = ScrollView(uiContext).apply { addView(content) }

        val builder = AlertDialog.Builder(uiContext)
            .setView(scroll)
            .setPositiveButton(textContext.getString(R.string.bc_sector_action_apply), null)
        // Remove is offered only when a sector already exists, since there is nothing to remove
        // otherwise.
        if (sectorExists) {
            builder.setNegativeButton(textContext.getString(R.string.bc_sector_action_remove), null)
        }
        val dialog = builder.createRequester(
            uiContext,
            textContext.getString(R.string.bc_sector_title),
            textContext.getString(R.string.common_close)
        )
        // getButton only returns the buttons once the dialog is shown, so the listeners below must
        // be attached after show().
        dialog.show()

        // Overriding the click listeners (below) instead of relying on the constructor
        // listener above is what stops the dialog from auto-dismissing when the click
        // lands on an INVALID sector — we need to stay open to render the errors.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            withValidSector(errorView, etAxis, etWidth, etRange, cbLabels) { valid ->
                onApply(valid)
                dialog.dismiss()
            }
        }
        // The negative button only exists when sectorExists, so getButton is called only under the
        // same condition that added it.
        if (sectorExists) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                onRemove()
                dialog.dismiss()
            }
        }
        // Pick hands over the current validated values, so the map flow starts from what the user
        // typed rather than from the initial sector.
        btnPick.setOnClickListener {
            withValidSector(errorView, etAxis, etWidth, etRange, cbLabels) { valid ->
                onPickOnMap(valid)
                dialog.dismiss()
            }
        }
        // Fit skips validation: it does not read the form, so invalid field text does not block
        // it.
        btnFit.setOnClickListener {
            onFitToTargets()
            dialog.dismiss()
        }
    }
}
