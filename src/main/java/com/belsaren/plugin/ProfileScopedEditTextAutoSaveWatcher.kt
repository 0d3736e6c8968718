/*
 * Saves an edit field's text after every change, under a key that plugin.makeProfileScopedKey
 * derives from the active profile and the base key, then runs the optional afterChange callback.
 */
package com.belsaren.plugin

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

class ProfileScopedEditTextAutoSaveWatcher(
    private val activeProfileProvider: () -> String?,
    private val prefs: SharedPreferences,
    private val plugin: BelsaRenPlugin,
    private val key: String,
    private val afterChange: (() -> Unit)?
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // With no active profile, nothing is saved and the callback is skipped.
        val profile = activeProfileProvider() ?: return
        prefs.edit().putString(plugin.makeProfileScopedKey(profile, key), s?.toString() ?: "").apply()
        afterChange?.invoke()
    }
}
