/*
 * Runs the acknowledge callback on the first dismissal only; the shared BooleanRef flag blocks
 * repeats and may be preset by callers.
 */
package com.belsaren.plugin

import android.content.DialogInterface

class OpInfoDismissListener(
    private val acknowledged: kotlin.jvm.internal.Ref.BooleanRef,
    private val onAcknowledge: () -> Unit,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (!acknowledged.element) { acknowledged.element = true; onAcknowledge.invoke() }
    }
}
