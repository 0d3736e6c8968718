package com.belsaren.plugin

import android.content.SharedPreferences

import com.belsaren.plugin.vortex.VortexIdentity

// VortexIdentity.Store backed by SharedPreferences; a missing key reads as null.
class PrefsVortexIdentityStore(
    private val prefs: SharedPreferences,
) : VortexIdentity.Store {

    /**
     * Passing null as the default makes a missing key read as null, never an empty string.
     */
    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        // apply() writes asynchronously; the new value is visible in memory at once.
        prefs.edit().putString(key, value).apply()
    }
}
