/*
 * Removes the spinner's selected profile once the user confirms. It wipes the profile's stored
 * data, drops the name from the shared list, saves the list and rebuilds the display labels in the
 * same order. The index and name are captured at click time and used inside the confirm callback,
 * and nothing changes before confirmation. Afterwards, either everything is reset because the list
 * is empty, or a neighbouring profile is selected silently and activated.
 */
package com.belsaren.plugin

import android.content.SharedPreferences
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.ui.tabs.RifleFormBindings
import kotlin.jvm.internal.Ref

/**
 * Deletes the profile selected in the spinner after confirmation in the [BelsaRenPlugin.showDeleteProfileConfirm] dialog.
 * When the list is left empty, it clears the reference and the form. Otherwise it selects the item at the same position (or the first)
 * and calls [BelsaRenPlugin.activateRifleProfile].
 */
internal class DeleteRifleProfileListener(
    private val spinnerRifleProfile: Spinner?,
    private val rifleProfiles: MutableList<String>,
    private val profileDisplayNames: MutableList<String>,
    private val plugin: BelsaRenPlugin,
    private val prefs: SharedPreferences?,
    private val rifleProfilesAdapter: ArrayAdapter<String>,
    private val selectedRifleProfileName: Ref.ObjectRef<String?>,
    private val rifleFormBindings: RifleFormBindings,
    private val tvTargetElevationValue: TextView,
    private val tvTargetDirectionValue: TextView,
    private val suppressRifleProfileSelection: Ref.BooleanRef,
    private val suppressBallisticRecalculation: Ref.BooleanRef,
    private val etDistance: EditText,
    private val defShot: ShotParameters,
    private val etTargetAzimuth: EditText,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A null spinner or no selection gives -1, which falls outside the list, so the click is
        // ignored.
        val idx = spinnerRifleProfile?.selectedItemPosition ?: -1
        if (idx !in rifleProfiles.indices) return
        val profileName = rifleProfiles[idx]
        // Falls back to the internal name when the label list has no entry at that index.
        val profileLabel = profileDisplayNames.getOrElse(idx) { profileName }
        plugin.showDeleteProfileConfirm(profileLabel) {
            plugin.clearStoredRifleProfileData(prefs, profileName)
            // idx was captured before the dialog opened, so this assumes the list did not change
            // while it was shown.
            rifleProfiles.removeAt(idx)

            plugin.saveRifleProfiles(prefs, rifleProfiles)
            profileDisplayNames.clear()
            profileDisplayNames.addAll(
                rifleProfiles.map { name -> prefs?.getString(plugin.makeProfileScopedKey(name, ProfileRepository.KEY_PROFILE_NAME), name) ?: name },
            )
            rifleProfilesAdapter.notifyDataSetChanged()

            // With no profiles left, the selection reference, the active flag and the persisted
            // selected-profile key are all cleared. The form and outputs are blanked and OP target
            // presentation is refreshed.
            if (rifleProfiles.isEmpty()) {
                selectedRifleProfileName.element = null
                plugin.hasActiveRifleProfile = false
                prefs?.edit()?.remove(ProfileRepository.KEY_SELECTED_PROFILE)?.apply()
                plugin.clearRifleFormAndComputedOutputs(
                    rifleFormBindings,
                    tvTargetElevationValue,
                    tvTargetDirectionValue,
                )
                plugin.refreshAllOpTargetsPresentation()
                return@showDeleteProfileConfirm
            }

            // The entry after the deleted one shifts into idx, and deleting the last entry wraps
            // to the first. For example, removing index 2 of three leaves size 2, so index 0 is
            // chosen, while removing index 1 of three selects the former index 2.
            val newIdx = if (idx >= rifleProfiles.size) 0 else idx
            val newProfile = rifleProfiles[newIdx]
            // Suppression keeps the selection listener from saving the form under the deleted
            // name, which selectedRifleProfileName may still hold at this point.
            suppressRifleProfileSelection.element = true
            spinnerRifleProfile?.setSelection(newIdx, false)
            suppressRifleProfileSelection.element = false

            BelsaRenPlugin.activateRifleProfile(
                selectedRifleProfileName,
                plugin,
                prefs,
                rifleFormBindings,
                suppressBallisticRecalculation,
                etDistance,
                defShot,
                etTargetAzimuth,
                tvTargetElevationValue,
                tvTargetDirectionValue,
                newProfile,
            )
        }
    }
}
