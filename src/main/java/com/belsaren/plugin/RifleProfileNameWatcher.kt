/*
 * Keeps the spinner label of the selected profile in step with a name field by overwriting
 * profileDisplayNames at the selected index on every change. rifleProfiles is not touched, so
 * internal names stay the same.
 */
package com.belsaren.plugin

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Spinner

/** Updates the current profile's label in the list as text is typed. */
class RifleProfileNameWatcher(
    private val spinnerRifleProfile: Spinner?,
    private val profileDisplayNames: MutableList<String>,
    private val rifleProfilesAdapter: ArrayAdapter<String>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val idx = spinnerRifleProfile?.selectedItemPosition ?: -1
        // A null spinner or no selection gives -1, so edits then update no label, and null text is
        // stored as an empty label.
        if (idx in profileDisplayNames.indices) {
            profileDisplayNames[idx] = s?.toString() ?: ""
            rifleProfilesAdapter.notifyDataSetChanged()
        }
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
