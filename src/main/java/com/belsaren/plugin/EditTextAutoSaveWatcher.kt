/*
 * Saves an edit field's full text under a fixed SharedPreferences key after every change, storing
 * an empty string for null text, then runs the optional afterChange callback.
 */
package com.belsaren.plugin

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

class EditTextAutoSaveWatcher(
    private val prefs: SharedPreferences,
    private val key: String,
    private val afterChange: (() -> Unit)?) : TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        prefs.edit().putString(key, s?.toString() ?: "").apply()
        afterChange?.invoke()
    }
}
