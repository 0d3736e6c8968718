/*
 * Stateless shared button handler that only dismisses its own dialog.
 */
package com.belsaren.plugin

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { dialog.dismiss() }
}
