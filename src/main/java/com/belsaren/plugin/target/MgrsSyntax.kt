package com.belsaren.plugin.target

/** Syntax check and normalization of MGRS grid references. */
object MgrsSyntax {

    private val PATTERN = Regex("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d+)")

    private val WHITESPACE = Regex("\\s+")

    /**
     * Removes [WHITESPACE] matches and uppercases the input. Returns that form
     * when it matches [PATTERN] with a zone of 1..60 and an even digit count
     * of 2..10, otherwise null.
     */
    fun normalize(input: String?): String? {
        if (input == null) return null
        val trimmed = WHITESPACE.replace(input, "").uppercase()
        val match = PATTERN.matchEntire(trimmed) ?: return null
        val zone = match.groupValues[1].toIntOrNull() ?: return null
        if (zone !in 1..60) return null
        val digits = match.groupValues[5].length
        return if (digits % 2 == 0 && digits in 2..10) trimmed else null
    }
}
