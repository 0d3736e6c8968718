/*
 * Builds and shows a range card settings form entirely in code. show() creates three numeric
 * fields, a background group, a format group, a button that copies the sector axis into the
 * azimuth field, and an error line, then puts them in a scrolling AlertDialog. Apply and Export
 * both go through withValidSettings. It reads the widgets with readSettings, runs validate() on
 * the result, and then either shows the error messages or passes the settings to onApply or
 * onExport and dismisses the dialog. Views are always created on uiContext, while every string
 * comes from textContext.
 */
package com.belsaren.plugin.rangecard.ui

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import com.belsaren.plugin.R
import com.belsaren.plugin.rangecard.RangeCardBackground
import com.belsaren.plugin.rangecard.RangeCardFormat
import com.belsaren.plugin.rangecard.RangeCardSettings
import com.belsaren.plugin.rangecard.SettingsError
import com.belsaren.plugin.rangecard.SettingsValidation
import com.belsaren.plugin.ui.common.createRequester

/**
 * Dialog for editing range card settings (arc count, spacing, axis azimuth, background, format).
 * Apply and Export both validate the fields first and show inline errors when they are invalid.
 */
class RangeCardDialog(
    private val uiContext: Context,
    private val textContext: Context,
    private val initial: RangeCardSettings,
    private val sectorAxisDegrees: Int?,
    private val onApply: (RangeCardSettings) -> Unit,
    private val onExport: (RangeCardSettings) -> Unit,
) {
    /**
     * Builds a full-width label whose text is read from textContext, while the view itself is
     * created on uiContext.
     */
    private fun label(@StringRes resId: Int): TextView =
        TextView(uiContext).apply {
            text = textContext.getString(resId)
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
        }

    /**
     * The when has no else branch, so a new SettingsError value needs a matching string here
     * before this compiles.
     */
    private fun messageFor(error: SettingsError): String =
        textContext.getString(
            when (error) {
                SettingsError.ARC_COUNT_RANGE -> R.string.bc_rc_error_arc_count
                SettingsError.SPACING_RANGE -> R.string.bc_rc_error_spacing
                SettingsError.SPACING_STEP -> R.string.bc_rc_error_spacing_step
                SettingsError.AZIMUTH_RANGE -> R.string.bc_rc_error_azimuth
            },
        )

    /**
     * Plain TYPE_CLASS_NUMBER has no signed or decimal flag, so the keyboard offers digits only.
     * The text can still be empty or too large for an Int, and readSettings turns either case into
     * -1.
     */
    private fun numberField(initialValue: String): EditText =
        EditText(uiContext).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(initialValue)
        }

    /**
     * Builds settings from the current widget state without checking them. Background is always
     * WHITE because this group is never read. Format is PNG only when the PNG button is checked;
     * with no button checked, checkedRadioButtonId is -1 and the result is PDF.
     */
    private fun readSettings(
        arcCountField: EditText,
        spacingField: EditText,
        azimuthField: EditText,
        pngButtonId: Int,
        formatGroup: RadioGroup,
    ): RangeCardSettings =
        RangeCardSettings(
            // Unparseable input maps to -1 and is left to validate() to reject.
            arcCount = arcCountField.text.toString().toIntOrNull() ?: -1,
            arcSpacingMeters = spacingField.text.toString().toIntOrNull() ?: -1,
            axisAzimuthDegrees = azimuthField.text.toString().toIntOrNull() ?: -1,
            background = RangeCardBackground.WHITE,
            format = if (formatGroup.checkedRadioButtonId == pngButtonId) RangeCardFormat.PNG else RangeCardFormat.PDF,
        )

    /**
     * Shared Apply/Export wiring: parse → `validate()` → inline errors or `onValid` with the
     * parsed `RangeCardSettings`; the caller owns dismissing the dialog.
     */
    private fun withValidSettings(
        errorView: TextView,
        arcCountField: EditText,
        spacingField: EditText,
        azimuthField: EditText,
        pngButtonId: Int,
        formatGroup: RadioGroup,
        onValid: (RangeCardSettings) -> Unit,
    ) {
        // A single call collects every error from validate(), so several bad fields are reported
        // together.
        when (val v = readSettings(arcCountField, spacingField, azimuthField, pngButtonId, formatGroup).validate()) {
            is SettingsValidation.Valid -> {
                // Clears any message left over from an earlier failed tap before the callback
                // runs.
                errorView.visibility = View.GONE
                onValid(v.settings)
            }
            is SettingsValidation.Invalid -> {
                errorView.visibility = View.VISIBLE
                // Replaces the previous text rather than appending to it, with one message per
                // line, so only the errors from the latest attempt are shown.
                errorView.text = v.errors.joinToString("\n") { messageFor(it) }
            }
        }
    }

    /**
     * The dialog keeps `setPositiveButton`/`setNeutralButton` with null listeners; the real
     * click handlers are set on the buttons AFTER `show()` so a tap does not dismiss the
     * dialog before validation.
     */
    fun show() {
        val layout =
            LinearLayout(uiContext).apply {
                orientation = LinearLayout.VERTICAL
                // These padding values are raw pixels, not dp.
                setPadding(24, 24, 24, 8)
            }

        // The fields are prefilled from initial, so reopening the dialog starts from the current
        // settings.
        val arcCountField = numberField(initial.arcCount.toString())
        val spacingField = numberField(initial.arcSpacingMeters.toString())
        val azimuthField = numberField(initial.axisAzimuthDegrees.toString())

        // Generated ids give each RadioButton a unique id, so the group can keep one button
        // checked and readSettings can compare checkedRadioButtonId with pngButtonId.
        val whiteButtonId = View.generateViewId()
        val mapDisabledButtonId = View.generateViewId()
        val backgroundGroup =
            RadioGroup(uiContext).apply {
                orientation = RadioGroup.HORIZONTAL
                addView(
                    RadioButton(uiContext).apply {
                        text = textContext.getString(R.string.bc_rc_background_white)
                        id = whiteButtonId
                        // White starts checked and the map button is disabled, so the user cannot
                        // change the background choice.
                        isChecked = true
                    },
                )
                addView(
                    RadioButton(uiContext).apply {
                        text = textContext.getString(R.string.bc_rc_background_map)
                        id = mapDisabledButtonId
                        isEnabled = false
                    },
                )
            }

        val pdfButtonId = View.generateViewId()
        val pngButtonId = View.generateViewId()
        val formatGroup =
            RadioGroup(uiContext).apply {
                orientation = RadioGroup.HORIZONTAL
                addView(
                    RadioButton(uiContext).apply {
                        text = "PDF"
                        id = pdfButtonId
                        // RadioGroup takes a child that is added already checked as its checked
                        // id, so the initial format shows without any extra call.
                        isChecked = initial.format == RangeCardFormat.PDF
                    },
                )
                addView(
                    RadioButton(uiContext).apply {
                        text = "PNG"
                        id = pngButtonId
                        isChecked = initial.format == RangeCardFormat.PNG
                    },
                )
            }

        val takeSectorButton =
            Button(uiContext).apply {
                text = textContext.getString(R.string.bc_rc_action_take_sector_axis)
                // The button is disabled when no sector axis was passed in, and the let in the
                // click listener repeats the null check.
                isEnabled = sectorAxisDegrees != null
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                // This only copies the number into the field, and it is validated like typed input
                // when Apply or Export is tapped.
                setOnClickListener { sectorAxisDegrees?.let { azimuthField.setText(it.toString()) } }
            }

        val errorView =
            TextView(uiContext).apply {
                // The error line starts hidden and is shown only by withValidSettings on an
                // Invalid result.
                visibility = View.GONE
            }

        layout.addView(label(R.string.bc_rc_arc_count))
        layout.addView(arcCountField)
        layout.addView(label(R.string.bc_rc_spacing))
        layout.addView(spacingField)
        layout.addView(label(R.string.bc_rc_azimuth))
        layout.addView(azimuthField)
        layout.addView(takeSectorButton)
        layout.addView(label(R.string.bc_rc_background))
        layout.addView(backgroundGroup)
        layout.addView(label(R.string.bc_rc_format))
        layout.addView(formatGroup)
        layout.addView(errorView)

        // Wrapping the form in a ScrollView lets it scroll when it is taller than the dialog.
        val scrollView = ScrollView(uiContext).apply { addView(layout) }

        val contentView = scrollView
        // Both buttons get null listeners here. Inside apply, show() resolves to the dialog's own
        // show() rather than this class's show(), because the dialog is the innermost receiver.
        val dialog: AlertDialog =
            AlertDialog.Builder(uiContext)
                .setView(contentView)
                .setPositiveButton(textContext.getString(R.string.bc_rc_action_apply), null)
                .setNeutralButton(textContext.getString(R.string.bc_rc_action_export), null)
                .createRequester(
                    activityContext = uiContext,
                    title = textContext.getString(R.string.bc_rc_title),
                    closeLabel = textContext.getString(R.string.common_close),
                ).apply { show() }

        // With valid input Apply calls onApply and then dismisses. With invalid input the dialog
        // stays open and shows the errors.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            withValidSettings(errorView, arcCountField, spacingField, azimuthField, pngButtonId, formatGroup) { settings ->
                onApply(settings)
                dialog.dismiss()
            }
        }

        // Export takes the same path as Apply, but passes the settings to onExport before the
        // dialog is dismissed.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            withValidSettings(errorView, arcCountField, spacingField, azimuthField, pngButtonId, formatGroup) { settings ->
                onExport(settings)
                dialog.dismiss()
            }
        }
    }
}
