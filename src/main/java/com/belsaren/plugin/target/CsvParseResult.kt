/*
 * Holds the parsed target rows together with the CSV lines that failed to parse.
 */
package com.belsaren.plugin.target

data class CsvParseResult(
    val rows: List<CsvTargetRow>,
    val malformed: List<CsvMalformedLine>,
)
