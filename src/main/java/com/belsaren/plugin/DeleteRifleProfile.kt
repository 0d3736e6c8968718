/*
 * Two helpers for deleting a rifle profile: one shows a yes/cancel dialog whose yes button runs
 * the caller's action, and the other empties the rifle form and blanks the shot solution's texts.
 * They share no state.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.widget.TextView
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ui.tabs.BallisticPanelController
import com.belsaren.plugin.ui.tabs.RifleFormBindings

/** Asks whether the profile [label] is to be deleted; [onConfirm] runs on yes. */
internal fun BelsaRenPlugin.showDeleteProfileConfirm(label: String, onConfirm: () -> Unit) {
    // With no map context (before start or after stop), no dialog is shown and onConfirm never
    // runs.
    val activity = mapView?.context ?: return
    val text = textContext() ?: return
    AlertDialog.Builder(activity)
        .setTitle(text.getString(R.string.bc_profile_delete_title))
        .setMessage(text.getString(R.string.bc_profile_delete_message, label))
        .setPositiveButton(text.getString(R.string.bc_profile_delete_confirm), ConfirmClickListener(onConfirm))
        .setNegativeButton(text.getString(R.string.bc_action_cancel), DismissClickListener)
        .show()
}

/** Empties the rifle form (no profile is left) and the shot solution. */
internal fun BelsaRenPlugin.clearRifleFormAndComputedOutputs(
    rifleFormBindings: RifleFormBindings,
    tvTargetElevationValue: TextView,
    tvTargetDirectionValue: TextView,
) {
    // A new controller over the given bindings clears the form, with the default RifleParameters'
    // drag model and twist direction passed in.
    BallisticPanelController(rifleFormBindings, ::setSpinnerValue, RifleParameters().dragModel, RifleParameters().twistDirection)
        .clearForm()
    // Both solution fields get the no-solution text, so no old hold stays visible once the form is
    // empty.
    tvTargetElevationValue.text = BelsaRenPluginKt.NO_SOLUTION_TEXT
    tvTargetDirectionValue.text = BelsaRenPluginKt.NO_SOLUTION_TEXT
}
