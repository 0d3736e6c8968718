package com.belsaren.plugin.target

/** A CSV line that did not parse. */
data class CsvMalformedLine(val lineNumber: Int, val text: String)
