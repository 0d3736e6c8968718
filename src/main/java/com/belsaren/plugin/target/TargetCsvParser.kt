/*
 * Turns CSV text into target rows plus a list of rejected lines. parse walks the text line by line
 * and hands each non-blank line to splitCsvLine, a character state machine. It then validates the
 * cells: exact header rows are dropped, and lines that fail splitting, have fewer than two cells
 * or fail MgrsSyntax.normalize are recorded as malformed. Every other line becomes a CsvTargetRow.
 * The height column is optional and never causes a rejection.
 */
package com.belsaren.plugin.target

/**
 * Parses comma-separated target rows with the name in the first column, the
 * MGRS reference in the second and the AGL height in the seventh. Rows equal
 * to a known header are skipped, blank lines are ignored, every other line is
 * decoded into either a [CsvTargetRow] or a [CsvMalformedLine].
 */
object TargetCsvParser {

    private const val COLUMN_NAME = 0
    private const val COLUMN_MGRS = 1
    /** Zero-based index of the AGL height column. */
    private const val COLUMN_HEIGHT = 6

    /** The header rows (Polish, English) the OP CSV export writes and the parser skips. */
    internal val POLSKI_NAGLOWEK = listOf(
        "Cel", "MGRS", "Odległość", "Azymut", "Elewacja", "Kierunek", "Wysokość AGL"
    )
    /**
     * Matching is exact, cell by cell, with no trimming. A header with padded cells therefore
     * reaches validation and becomes malformed, because "MGRS" fails normalize.
     */
    internal val ANGIELSKI_NAGLOWEK = listOf(
        "Target", "MGRS", "Distance", "Azimuth", "Elevation", "Direction", "Height AGL"
    )

    fun parse(text: String): CsvParseResult {
        val rows = mutableListOf<CsvTargetRow>()
        val malformed = mutableListOf<CsvMalformedLine>()
        // Only '\n' splits lines, and the trailing '\r' is removed below, so CRLF input also
        // works. Blank lines still count toward the 1-based line numbers, so these numbers match
        // the source text.
        for ((index, rawLine) in text.split('\n').withIndex()) {
            val lineNumber = index + 1
            val content = rawLine.trimEnd('\r')
            if (content.isBlank()) continue
            val parsed = splitCsvLine(content)
            if (!parsed.poprawny) {
                malformed += CsvMalformedLine(lineNumber, content)
                continue
            }
            val cells = parsed.cells
            // Rows exactly equal to a known header are skipped.
            if (cells == POLSKI_NAGLOWEK || cells == ANGIELSKI_NAGLOWEK) continue
            // A single-cell line such as "Alpha" lands here, because the MGRS column sits at index
            // 1.
            if (cells.size < 2) {
                malformed += CsvMalformedLine(lineNumber, content)
                continue
            }
            val mgrs = MgrsSyntax.normalize(cells[COLUMN_MGRS])
            if (mgrs == null) {
                malformed += CsvMalformedLine(lineNumber, content)
                continue
            }
            // The MGRS value is stored normalized, so " 33u uv 1234 5678" becomes "33UUV12345678".
            rows += CsvTargetRow(
                lineNumber = lineNumber,
                name = cells[COLUMN_NAME].trim(),
                mgrs = mgrs,
                heightAglMeters = cells.getOrNull(COLUMN_HEIGHT)?.let(::toHeightMeters)
            )
        }
        return CsvParseResult(rows, malformed)
    }

    /**
     * Replacing commas lets "12,5" read as 12.5, but such a value must be quoted because commas
     * separate cells. Empty or non-numeric text gives null, and the row is still kept.
     */
    private fun toHeightMeters(raw: String): Double? =
        raw.trim().replace(',', '.').toDoubleOrNull()

    /**
     * When poprawny is false, cells is empty and the whole line counts as malformed.
     */
    private data class RozbiorWierszaCsv(val cells: List<String>, val poprawny: Boolean)

    private enum class StanPolaCsv { POCZATEK_POLA, NIECYTOWANE, CYTOWANE, PO_CUDZYSLOWIE }

    /** Minimal RFC-4180-ish splitter: quoted fields with doubled `""` escapes. */
    private fun splitCsvLine(line: String): RozbiorWierszaCsv {
        // Characters accumulate in aktualny until a comma ends the field. The state decides
        // whether quotes and commas are data or structure.
        val cells = mutableListOf<String>()
        val aktualny = StringBuilder()
        var stan = StanPolaCsv.POCZATEK_POLA
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when (stan) {
                StanPolaCsv.POCZATEK_POLA -> {
                    when (c) {
                        '"' -> stan = StanPolaCsv.CYTOWANE
                        ',' -> {
                            cells += aktualny.toString()
                            aktualny.setLength(0)
                        }
                        else -> {
                            aktualny.append(c)
                            stan = StanPolaCsv.NIECYTOWANE
                        }
                    }
                }
                StanPolaCsv.NIECYTOWANE -> {
                    when (c) {
                        '"' -> return RozbiorWierszaCsv(emptyList(), poprawny = false)
                        ',' -> {
                            cells += aktualny.toString()
                            aktualny.setLength(0)
                            stan = StanPolaCsv.POCZATEK_POLA
                        }
                        else -> aktualny.append(c)
                    }
                }
                StanPolaCsv.CYTOWANE -> {
                    when {
                        // A doubled quote appends one literal quote, and i++ skips the second one.
                        // For example, "a""b" yields a"b.
                        c == '"' && i + 1 < line.length && line[i + 1] == '"' -> {
                            aktualny.append('"')
                            i++
                        }
                        c == '"' -> stan = StanPolaCsv.PO_CUDZYSLOWIE
                        else -> aktualny.append(c)
                    }
                }
                // After a closing quote only a comma may follow, so "a" ,b fails on the space.
                StanPolaCsv.PO_CUDZYSLOWIE -> {
                    when (c) {
                        ',' -> {
                            cells += aktualny.toString()
                            aktualny.setLength(0)
                            stan = StanPolaCsv.POCZATEK_POLA
                        }
                        else -> return RozbiorWierszaCsv(emptyList(), poprawny = false)
                    }
                }
            }
            i++
        }
        // A quote opened but never closed rejects the line.
        if (stan == StanPolaCsv.CYTOWANE) {
            return RozbiorWierszaCsv(emptyList(), poprawny = false)
        }
        // The last field is always appended, so "a," gives ["a", ""] and the cell count equals the
        // comma count plus one.
        cells += aktualny.toString()
        return RozbiorWierszaCsv(cells, poprawny = true)
    }
}
