/*
 * Wraps a RangeFinderView in an AlertDialog, starting the view after the dialog is shown and
 * stopping it on dismiss. Results reach the caller through onTargets: in single-shot mode only the
 * view sends them, otherwise a confirm button also sends the view's current measurements.
 */
package com.belsaren.plugin.ui.rangefinder

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.vortex.VortexIdentity
import com.belsaren.plugin.vortex.VortexMeasurement

/** Rangefinder dialog: shows the rangefinder view and passes back the measured targets */
class RangeFinderDialog(
    private val activity: Activity,
    private val textContext: Context,
    identity: VortexIdentity,
    private val singleShot: Boolean = false,
    private val onTargets: (List<VortexMeasurement>) -> Unit
) {
    /**
     * The close lambda reads the dialog field when it runs, so it does nothing before show() sets
     * it.
     */
    private val content = RangeFinderView(activity, textContext, identity, singleShot, onTargets) { dialog?.dismiss() }
    private var dialog: AlertDialog? = null

    fun show() {
        val builder = AlertDialog.Builder(activity)
            .setView(content.view)
            .setOnDismissListener { content.stop() }
        // Single-shot mode gets no confirm button, so results come only from the view.
        if (!singleShot) {
            builder.setPositiveButton(textContext.getString(R.string.bc_rf_confirm)) { dialogInterface, _ ->
                    onTargets(content.measurements())
                    dialogInterface.dismiss()
                }
        }

        dialog = builder.createRequester(activity, textContext.getString(R.string.bc_rf_title), textContext.getString(R.string.common_close))
        dialog?.show()
        content.start()
    }

    fun close() {
        dialog?.dismiss()
        dialog = null
        // Stops the view directly too, since dialog is null if show() never ran.
        content.stop()
    }
}
