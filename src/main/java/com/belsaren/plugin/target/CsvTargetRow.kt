package com.belsaren.plugin.target

/** One importable row decoded from a CSV line. */
data class CsvTargetRow(
    val lineNumber: Int,
    val name: String,
    val mgrs: String,
    val heightAglMeters: Double?
)
