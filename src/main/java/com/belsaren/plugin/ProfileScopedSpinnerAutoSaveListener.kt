/*
 * Stores the selected spinner item's toString() under the active profile's scoped key, then runs
 * the optional afterChange callback.
 */
package com.belsaren.plugin

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView

class ProfileScopedSpinnerAutoSaveListener(
    private val activeProfileProvider: () -> String?,
    private val prefs: SharedPreferences,
    private val plugin: BelsaRenPlugin,
    private val key: String,
    private val afterChange: (() -> Unit)?
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A missing profile, parent or item skips both the save and the callback.
        val profile = activeProfileProvider() ?: return
        val value = parent?.getItemAtPosition(position)?.toString() ?: return
        prefs.edit().putString(plugin.makeProfileScopedKey(profile, key), value).apply()
        afterChange?.invoke()
    }
    /**
     * Clearing the selection leaves the stored value in place.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
