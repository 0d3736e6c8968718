/*
 * Reacts to spinner selection changes by saving the form under the previously active profile and
 * activating the chosen one through BelsaRenPlugin.activateRifleProfile. It reads the same
 * rifleProfiles list and selectedRifleProfileName reference that the add and delete listeners
 * change. Those listeners raise suppressRifleProfileSelection around their own setSelection calls,
 * so this handler stays out of the way while they activate profiles themselves.
 */
package com.belsaren.plugin

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ui.tabs.RifleFormBindings
import kotlin.jvm.internal.Ref

/** Switching the profile in the list: save the previous profile's values and activate the selected one. */
internal class RifleProfileSelectionListener(
    private val suppressRifleProfileSelection: Ref.BooleanRef,
    private val rifleProfiles: List<String>,
    private val selectedRifleProfileName: Ref.ObjectRef<String?>,
    private val plugin: BelsaRenPlugin,
    private val prefs: SharedPreferences?,
    private val rifleFormBindings: RifleFormBindings,
    private val suppressBallisticRecalculation: Ref.BooleanRef,
    private val etDistance: EditText,
    private val defShot: ShotParameters,
    private val etTargetAzimuth: EditText,
    private val tvTargetElevationValue: TextView,
    private val tvTargetDirectionValue: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Ignored while the add or delete listener is changing the selection in code.
        if (suppressRifleProfileSelection.element) return
        if (position !in rifleProfiles.indices) return
        val newName = rifleProfiles[position]
        val oldName = selectedRifleProfileName.element
        // Reselecting the active profile only marks a profile as active, with no save and no
        // reload of the form.
        if (oldName == newName) {
            plugin.hasActiveRifleProfile = true
            return
        }
        // Nothing is saved when no profile was active, for example after the last one was deleted.
        if (oldName != null) {
            plugin.saveCurrentRifleProfileData(prefs, oldName, rifleFormBindings)
        }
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
            newName,
        )
    }

    /**
     * Left empty, so the previously active profile stays as it is when the selection disappears.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
