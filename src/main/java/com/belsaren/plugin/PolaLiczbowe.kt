/*
 * Parses and reformats decimal field text, accepting a comma as the decimal mark, and builds
 * Android numeric input-type flags; keeps no state.
 */
package com.belsaren.plugin

import android.text.InputType
import java.util.Locale

/** Stateless rules for a decimal text field. */
object PolaLiczbowe {
    fun normalizeForDecimals(raw: String?, decimals: Int): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return ""
        // Unparseable text comes back trimmed but otherwise unchanged, so "12a" stays "12a".
        val value = parseDecimal(trimmed) ?: return trimmed
        // Locale.US forces a dot separator, so "1,5" with 2 decimals becomes "1.50".
        return "%.${decimals}f".format(Locale.US, value)
    }

    fun parseDecimal(raw: String?): Double? =
        raw?.trim().orEmpty().replace(',', '.').toDoubleOrNull()

    fun inputType(decimals: Int, signed: Boolean): Int {
        var type = if (decimals > 0) {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else {
            InputType.TYPE_CLASS_NUMBER
        }
        if (signed) type = type or InputType.TYPE_NUMBER_FLAG_SIGNED
        return type
    }
}
