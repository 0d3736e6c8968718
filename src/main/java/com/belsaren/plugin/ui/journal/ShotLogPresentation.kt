package com.belsaren.plugin.ui.journal

import kotlin.math.roundToInt

/** Keuzeregels voor compacte tekstregels in het schietlogboek. */
object ShotLogPresentation {

    /** Symbool voor de resultaatregel. */
    fun symbol(hit: Boolean): String =
        if (hit) "✓" else "✕"

    /** Localiseer de hit/miss-tekst zonder UI-framework. */
    fun result(
        hit: Boolean,
        hitText: String,
        missText: String
    ): String =
        if (hit) hitText else missText

    /** Afgerond percentage, of de opgegeven tekst als de waarde ontbreekt. */
    fun wez(
        value: Double?,
        unknown: String
    ): String =
        value?.roundToInt()?.toString()?.let { "$it%" } ?: unknown
}
