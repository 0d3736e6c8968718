/*
 * Dialog button handler that runs the confirm callback first, then dismisses the dialog.
 */
package com.belsaren.plugin

import android.content.DialogInterface

class ConfirmClickListener(private val onConfirm: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        onConfirm.invoke(); dialog.dismiss()
    }
}
