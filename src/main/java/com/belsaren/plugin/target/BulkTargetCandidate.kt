package com.belsaren.plugin.target

/** One parsed import row before resolution. */
data class BulkTargetCandidate(
    val label: String,
    val mgrs: String,
    val name: String = "",
    val heightAglMeters: Double? = null,
)
