/*
 * Handles the add-profile button by saving the form of the profile being left and appending a
 * generated name to the shared list. It then writes the list, wipes any stored data under the new
 * name, rebuilds the spinner labels and switches to the new entry. The lists, the selection
 * reference and the suppression flags are shared with the other profile listeners, so
 * profileDisplayNames[i] must always label rifleProfiles[i].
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
 * Saves the current profile's data, creates a new profile, selects it in the spinner,
 * then calls [BelsaRenPlugin.activateRifleProfile] with the generated name.
 */
internal class AddRifleProfileListener(
    private val selectedRifleProfileName: Ref.ObjectRef<String?>,
    private val plugin: BelsaRenPlugin,
    private val rifleProfiles: MutableList<String>,
    private val prefs: SharedPreferences?,
    private val profileDisplayNames: MutableList<String>,
    private val rifleProfilesAdapter: ArrayAdapter<String>,
    private val suppressRifleProfileSelection: Ref.BooleanRef,
    private val spinnerRifleProfile: Spinner?,
    private val rifleFormBindings: RifleFormBindings,
    private val suppressBallisticRecalculation: Ref.BooleanRef,
    private val etDistance: EditText,
    private val defShot: ShotParameters,
    private val etTargetAzimuth: EditText,
    private val tvTargetElevationValue: TextView,
    private val tvTargetDirectionValue: TextView,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Skipped when no profile is active, so nothing is saved before the first profile exists.
        selectedRifleProfileName.element?.let { cur ->
            plugin.saveCurrentRifleProfileData(prefs, cur, rifleFormBindings)
        }
        val nextName = plugin.generateNewRifleProfileName(rifleProfiles)
        rifleProfiles.add(nextName)
        plugin.saveRifleProfiles(prefs, rifleProfiles)
        // Clearing before activation means the new profile starts with no values left over from an
        // earlier profile that had the same name.
        plugin.clearStoredRifleProfileData(prefs, nextName)
        profileDisplayNames.clear()
        // Labels are rebuilt for every profile from the stored KEY_PROFILE_NAME under that
        // profile's scoped key, falling back to the internal name when prefs is null or the key is
        // absent.
        profileDisplayNames.addAll(
            rifleProfiles.map { name -> prefs?.getString(plugin.makeProfileScopedKey(name, ProfileRepository.KEY_PROFILE_NAME), name) ?: name },
        )
        rifleProfilesAdapter.notifyDataSetChanged()
        // The new name was appended, so it sits at lastIndex; with three profiles it is index 2.
        val newIndex = rifleProfiles.lastIndex
        // The flag stops RifleProfileSelectionListener from handling this programmatic selection,
        // because activation is done explicitly below.
        suppressRifleProfileSelection.element = true
        spinnerRifleProfile?.setSelection(newIndex, false)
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
            nextName,
        )
    }
}
