package com.belsaren.plugin

import android.content.DialogInterface

internal class ImportConflictChoiceListener(
    private val onChosen: (BelsaRenPlugin.ImportConflictAction) -> Unit,
    private val choices: List<Pair<BelsaRenPlugin.ImportConflictAction, Int>>,
) : DialogInterface.OnClickListener {
    /**
     * The index is the position of the tapped item, so the choices list must be in the same order
     * as the labels shown.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        onChosen(choices[i].first)
    }
}
