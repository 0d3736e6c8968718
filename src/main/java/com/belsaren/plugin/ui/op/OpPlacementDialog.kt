package com.belsaren.plugin.ui.op

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.createRequester

/**
 * Dialog for choosing how to place the observation point (OP).
 *
 * It supports three ways of setting the position:
 *  1. use the map center as the position;
 *  2. enter the OP's coordinates (MGRS);
 *  3. close the dialog and pick the point on the map by hand.
 *
 * The host is told of the choice through a callback.
 */
class OpPlacementDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    /** Uses the map center as the position. */
    private val onMapCenter: () -> Unit,
    /** Coordinate entry; when it returns true the dialog closes at once. */
    private val onCoordinates: (String) -> Boolean,
    /** Closes the dialog and switches to picking the point on the map by hand. */
    private val onPickOnMap: () -> Unit
) {
    /** Builds a text label for the dialog */
    private fun label(resId: Int): TextView = TextView(activity).apply {
        text = pluginContext.getString(resId)
        textSize = 12f
        setPadding(0, dp(2), 0, dp(2))
    }

    /** Builds a dialog button */
    private fun actionButton(resId: Int, onClick: () -> Unit): Button =
        Button(activity).apply {
            text = pluginContext.getString(resId)
            textSize = 12f
            // Button labels keep the casing of the string resource instead of being upper-cased.
            isAllCaps = false
            layoutParams = LinearLayout.LayoutParams(MATCH, dp(42)).apply { topMargin = dp(4) }
            setOnClickListener { onClick() }
        }

    /** Builds a dialog divider line */
    private fun divider(): View = View(activity).apply {
        // The first byte is alpha, so the line is drawn at about half opacity.
        setBackgroundColor(Color.parseColor("#80496A8A"))
        layoutParams = LinearLayout.LayoutParams(MATCH, dp(1)).apply {
            topMargin = dp(12); bottomMargin = dp(4)
        }
    }

    /** Builds a dialog section header */
    private fun sectionHeader(resId: Int): TextView = TextView(activity).apply {
        text = pluginContext.getString(resId)
        textSize = 13f
        paint.isFakeBoldText = true
        setPadding(0, dp(6), 0, dp(2))
    }

    /** Shows the dialog for choosing how to place the OP */
    fun show() {
        // The dialog is not shown when the host activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        // The dialog is declared first so that the button callbacks can close it.
        lateinit var dialog: AlertDialog
        val coordsInput = EditText(activity).apply {
            // Single-line text input that capitalizes the first letter of sentences.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            hint = pluginContext.getString(R.string.bc_manual_hint_coords)
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
        }

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(8))
            // 1. Map center as the position
            addView(sectionHeader(R.string.bc_op_place_by_center))
            // The dialog is dismissed before the callback runs, so anything the callback opens is
            // not stacked under this dialog.
            addView(actionButton(R.string.bc_op_place_center_action) { dialog.dismiss(); onMapCenter() })
            addView(divider())
            // 2. Enter the OP's coordinates
            addView(sectionHeader(R.string.bc_op_place_by_coords))
            addView(coordsInput)
            addView(actionButton(R.string.bc_op_place_coords_action) {
                // The dialog closes only when the callback accepts the text, so rejected input
                // stays visible for correction. A null text becomes an empty string, never null.
                if (onCoordinates(coordsInput.text?.toString().orEmpty())) dialog.dismiss()
            })
            addView(divider())
            // 3. Close the dialog, pick the point by hand
            addView(sectionHeader(R.string.bc_op_place_by_map))
            addView(label(R.string.bc_op_place_map_intro))
            addView(actionButton(R.string.bc_op_place_map_action) { dialog.dismiss(); onPickOnMap() })
        }

        // The scroll wrapper keeps all three sections reachable on short screens. fillViewport
        // stretches the content when it is shorter than the window.
        val contentView = ScrollView(activity).apply {
            isFillViewport = true
            addView(root)
        }
        val builder = AlertDialog.Builder(activity).setView(contentView)
        // The lateinit dialog is assigned here, before show(). Button clicks, which read it, can
        // only happen after that.
        dialog = builder.createRequester(activity, pluginContext.getString(R.string.bc_op_place_title), pluginContext.getString(R.string.common_close))
        dialog.show()
    }

    /** Converts dp to pixels */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }
}
