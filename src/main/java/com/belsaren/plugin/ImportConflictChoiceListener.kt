/*
 * Dialog item listener that closes the dialog and reports the ConflictAction paired with the
 * tapped row. which must index into choices, and the Int half of each pair is not read here.
 */
package com.belsaren.plugin

import android.content.DialogInterface
import com.belsaren.plugin.profile.ProfileRepository

internal class ImportConflictChoiceListener(
    private val onChosen: (ProfileRepository.ConflictAction) -> Unit,
    private val choices: List<Pair<ProfileRepository.ConflictAction, Int>>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        onChosen(choices[which].first)
    }
}
