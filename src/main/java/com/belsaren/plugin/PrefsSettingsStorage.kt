package com.belsaren.plugin

import android.content.SharedPreferences

import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.settings.SettingsStore

// Glues the platform SharedPreferences to the SettingsStore.Storage and ProfileRepository.Storage
// contracts.
class PrefsSettingsStorage(private val prefs: SharedPreferences) : SettingsStore.Storage, ProfileRepository.Storage {

    // Reads the stored string, falling back to the given default.
    override fun getString(key: String, defaultValue: String?): String? =
        prefs.getString(key, defaultValue)

    // Writes asynchronously via apply().
    override fun putString(key: String, value: String) {
        // apply() returns before the disk write, so a read straight after sees the new value in
        // memory while the file is written later.
        prefs.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun contains(key: String): Boolean = prefs.contains(key)
}
