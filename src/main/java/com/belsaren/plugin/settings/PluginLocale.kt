/*
 * Builds a Context whose resources resolve in the language the user picked, or returns the base
 * context unchanged when the system language is chosen.
 */
package com.belsaren.plugin.settings

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object PluginLocale {

    fun contextFor(base: Context, choice: LanguageChoice): Context {
        if (choice == LanguageChoice.SYSTEM) return base
        // Reached only for POLISH or ENGLISH, so the tag is a bare language code such as "pl".
        val locale = Locale(localeTag(choice, systemLanguage()))
        // Copying the base configuration keeps its other fields and leaves the base context's own
        // configuration unmodified.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        return base.createConfigurationContext(configuration)
    }

    fun localeTag(choice: LanguageChoice, systemLanguage: String): String = when (choice) {
        LanguageChoice.SYSTEM -> systemLanguage
        LanguageChoice.POLISH -> "pl"
        LanguageChoice.ENGLISH -> "en"
    }

    fun systemLanguage(): String = Locale.getDefault().language
}
