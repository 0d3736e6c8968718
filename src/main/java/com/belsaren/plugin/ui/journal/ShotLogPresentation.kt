package com.belsaren.plugin.ui.journal

import kotlin.math.roundToInt

/** Selection rules for compact text lines in the shot log. */
object ShotLogPresentation {

    /** Symbol for the result line. */
    fun symbol(hit: Boolean): String =
        if (hit) "✓" else "✕"

    /** Picks the given (localized) hit or miss text, without a UI framework. */
    fun result(
        hit: Boolean,
        hitText: String,
        missText: String
    ): String =
        if (hit) hitText else missText

    /** Rounded percentage, or the given text when the value is missing. */
    fun wez(
        value: Double?,
        unknown: String
    ): String =
        value?.roundToInt()?.toString()?.let { "$it%" } ?: unknown
}
