/*
 * Builds a dialog of numbered MGRS rows that grows one row at a time as the user types, then hands
 * the rows to the caller or closes and switches to the rangefinder or the CSV import. show()
 * creates the rows and their fields, gives each field a TextWatcher so that typing into the last
 * row adds another, and builds the action buttons under them. The buttons reach the AlertDialog
 * through a lateinit that is assigned only after the whole view tree exists. showRejected is a
 * separate dialog that only lists the lines the caller turned down.
 */
package com.belsaren.plugin.ui.op

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.createRequester

/**
 * Adds targets to the OP in bulk: MGRS positions typed one per row, a CSV file or the rangefinder's
 * measurements. A new empty row appears when the last one is typed in, up to [maxRows].
 */
class BulkTargetDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    /** Rows that can be typed: the targets the OP can still take. */
    private val maxRows: Int,
    /** The typed rows in order, blank ones included; returns true when the dialog may close. */
    private val onSubmit: (List<String>) -> Boolean,
    /** Opens the rangefinder; the dialog is closed first. */
    private val onRangeFinder: () -> Unit,
    /** Asks for a CSV file; the dialog is closed first. */
    private val onImportCsv: () -> Unit,
) {
    fun show() {
        // Nothing is shown for an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // Declared before the buttons that dismiss it and assigned at the end; click handlers run
        // only after show() returns, so it is set by then.
        lateinit var dialog: AlertDialog
        // Every row's field in creation order; the submitted list follows this order, and its size
        // is what is checked against maxRows.
        val fields = ArrayList<EditText>()
        val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

        // Appends one numbered row; the number is read after the field joins the list, so the
        // first row reads 1.
        fun addRow() {
            val field = EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                hint = pluginContext.getString(R.string.bc_bulk_hint_mgrs)
                isSingleLine = true
                // Zero width with weight 1 lets the field fill whatever the number label leaves of
                // the row.
                layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
            }
            fields += field
            field.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Only the last field can grow the list, and only once it holds non-blank
                    // text; clearing a row never removes one. Example with maxRows 3: typing in
                    // row 1 adds row 2, typing in row 2 adds row 3, and typing in row 3 adds
                    // nothing because the size is already 3.
                    if (field === fields.last() && !s.isNullOrBlank() && fields.size < maxRows) addRow()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })
            rows.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(activity).apply {
                    text = pluginContext.getString(R.string.bc_bulk_row_number, fields.size)
                    minWidth = dp(28)
                })
                addView(field)
            })
        }
        // The first row is added without looking at maxRows; only the rows after it are checked
        // against the limit.
        addRow()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(8))
            addView(TextView(activity).apply { text = pluginContext.getString(R.string.bc_bulk_intro) })
            addView(rows)
            addView(button(R.string.bc_bulk_submit) {
                // Sends every row's text, blank rows and the trailing empty row included, with
                // null text as an empty string; on false the dialog stays open with the rows as
                // typed.
                if (onSubmit(fields.map { it.text?.toString().orEmpty() })) dialog.dismiss()
            })
            // The dialog is dismissed before the callback runs, for this button and the CSV one
            // below.
            addView(button(R.string.bc_rf_action) { dialog.dismiss(); onRangeFinder() })
            addView(button(R.string.bc_bulk_import_csv) { dialog.dismiss(); onImportCsv() })
        }
        // Built only now so that the button handlers above can refer to it; createRequester
        // receives the title and the close label.
        dialog = AlertDialog.Builder(activity).setView(ScrollView(activity).apply { addView(root) })
            .createRequester(activity, pluginContext.getString(R.string.bc_bulk_title), pluginContext.getString(R.string.common_close))
        dialog.show()
    }

    /**
     * Full-width button with a small top gap, its label taken from the plug-in's resources and
     * kept in the case it is written in.
     */
    private fun button(resId: Int, onClick: () -> Unit): Button = Button(activity).apply {
        text = pluginContext.getString(resId)
        isAllCaps = false
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(4) }
        setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels by the screen density and truncates: 20 dp at density 2.75 gives 55
     * px, and 28 dp at 1.5 gives 42.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    companion object {
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

        /** Lists the lines that were not added, each with its reason. */
        fun showRejected(activity: Activity, pluginContext: Context, lines: List<String>) {
            if (activity.isFinishing || activity.isDestroyed) return
            // 20 dp in pixels, computed inline because dp() belongs to an instance; the top and
            // bottom padding use half of it.
            val padding = (20 * activity.resources.displayMetrics.density).toInt()
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding / 2, padding, padding / 2)
                addView(TextView(activity).apply { text = pluginContext.getString(R.string.bc_bulk_rejected_intro) })
                // One text line per rejected entry, shown as the caller gave it; an empty list
                // leaves only the intro.
                for (line in lines) addView(TextView(activity).apply { text = line })
            }
            AlertDialog.Builder(activity).setView(ScrollView(activity).apply { addView(root) })
                .createRequester(activity, pluginContext.getString(R.string.bc_bulk_rejected_title),
                    pluginContext.getString(R.string.common_close))
                .show()
        }
    }
}
