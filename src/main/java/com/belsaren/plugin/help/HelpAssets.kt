package com.belsaren.plugin.help

/**
 * Mapowanie kodu jezyka na pliki pomocy w assets.
 *
 * Tylko dwa jezyki: pl i en; kazdy inny jezyk dostaje wersje angielska.
 */
object HelpAssets {
    private const val DIR = "help"

    /**
     * Any code other than "pl", including an empty one, falls back to English; case is ignored.
     */
    private fun suffix(language: String) =
        if (language.lowercase() == "pl") "pl" else "en"

    fun changelog(language: String): String =
        "$DIR/zmiany-${suffix(language)}.html"

    fun manual(language: String): String =
        "$DIR/instrukcja-${suffix(language)}.html"
}
