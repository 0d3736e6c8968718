package com.belsaren.plugin.profile

/**
 * Wymiana profili strzeleckich jako CSV.
 *
 * Kolumny odpowiadają polom rekordu dosłownie.
 */
object RifleProfileCsv {

    /**
     * Kolumny dosłownie jak pola rekordu. [parse] przyjmuje też wiersze o jedną
     * kolumnę krótsze (bez `effective_range`).
     */
    val HEADER = listOf(
        "id", "name", "zero_distance", "scope_height", "muzzle_velocity", "bullet_weight",
        "ballistic_coefficient", "drag_model", "twist_rate", "twist_direction", "reticle",
        "effective_range"
    )

    /**
     * Rows written before effective_range existed have eleven columns.
     */
    private val LEGACY_COLUMN_COUNT = HEADER.size - 1

    /** Wynik importu: przyjęte profile i odrzucone wiersze z powodem. */
    data class ParseResult(val profiles: List<RifleProfileRecord>, val rejected: List<Rejection>)

    data class Rejection(val lineNumber: Int, val reason: Reason)

    /** Powód odrzucenia wiersza. */
    enum class Reason {
        /** Liczba kolumn nie pasuje do żadnego znanego nagłówka. */
        WRONG_COLUMN_COUNT,

        /** Pusta kolumna id. */
        EMPTY_ID
    }

    /** Quotes a cell that contains a comma, a quote or a line break. */
    private fun cell(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"${value.replace("\"", "\"\"")}\""
        } else {
            value
        }

    /**
     * Splits one row by commas, respecting double quotes and `""` escaping.
     */
    private fun splitRow(row: String): List<String> {
        val cells = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < row.length) {
            val char = row[index]
            when {
                // A doubled quote counts as a literal quote only inside quotes; outside, each
                // quote toggles quoting.
                inQuotes && char == '"' && index + 1 < row.length && row[index + 1] == '"' -> {
                    current.append('"')
                    index++ // Two quotes inside a quoted field mean one literal quote.
                }
                // A quote inside an unquoted cell opens quoting, so later commas stay in that
                // cell.
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    // Trimming happens after unquoting, so spaces inside quotes at a cell's edge
                    // are lost too.
                    cells.add(current.toString().trim())
                    current.setLength(0)
                }
                else -> current.append(char)
            }
            index++
        }
        // The last cell is added even when empty, so "a," gives two cells.
        cells.add(current.toString().trim())
        return cells
    }

    /** Renders the profiles to CSV text, header first. */
    fun format(profiles: List<RifleProfileRecord>): String {
        val rows = sequence {
            yield(HEADER)
            profiles.forEach { p ->
                yield(
                    listOf(
                        p.id, p.name, p.zeroDistance, p.scopeHeight,
                        p.muzzleVelocity, p.bulletWeight, p.ballisticCoefficient,
                        p.dragModel, p.twistRate, p.twistDirection, p.reticle,
                        p.effectiveRange
                    )
                )
            }
        }
        // Rows are joined with bare "\n"; a quoted line break inside a cell stays in its row, as
        // parse joins lines while a quote is open.
        return rows.joinToString("\n") { row -> row.joinToString(",") { cell(it) } }
    }

    /**
     * Parses CSV back into profiles. Blank lines and header lines are skipped.
     *
     * Rows with one column fewer than the header are accepted, with a blank
     * effective range. Rows with any other column count or with no id are
     * REJECTED, with a reason and line number.
     */
    fun parse(text: String): ParseResult {
        val profiles = mutableListOf<RifleProfileRecord>()
        val rejected = mutableListOf<Rejection>()
        // Line numbers count from 1 and include blank and header lines, matching the text as shown
        // to the user.
        val lines = text.lines()
        var open: Pair<Int, String>? = null
        lines.forEachIndexed { index, physical ->
            // A row whose quote is still open (a quoted line break) goes on over the next line,
            // numbered by its first line; the last line ends it anyway.
            val line = open?.let { it.second + "\n" + physical } ?: physical
            val lineNumber = open?.first ?: (index + 1)
            open = null
            if (line.count { it == '"' } % 2 != 0 && index < lines.lastIndex) {
                open = lineNumber to line; return@forEachIndexed
            }
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return@forEachIndexed
            val cells = splitRow(trimmed)
            // Any row whose first cell is "id" in any case is skipped as a header, even a data row
            // with that id.
            if (cells.firstOrNull()?.equals(HEADER.first(), ignoreCase = true) == true) return@forEachIndexed
            if (cells.size != HEADER.size && cells.size != LEGACY_COLUMN_COUNT) {
                rejected += Rejection(lineNumber, Reason.WRONG_COLUMN_COUNT); return@forEachIndexed
            }
            // The id is checked after the column count, so a short row reports the count, not the
            // blank id.
            if (cells[0].isBlank()) {
                rejected += Rejection(lineNumber, Reason.EMPTY_ID); return@forEachIndexed
            }
            profiles += RifleProfileRecord(
                id = cells[0],
                name = cells[1].ifBlank { cells[0] },
                zeroDistance = cells[2],
                scopeHeight = cells[3],
                muzzleVelocity = cells[4],
                bulletWeight = cells[5],
                ballisticCoefficient = cells[6],
                dragModel = cells[7],
                twistRate = cells[8],
                twistDirection = cells[9],
                reticle = cells[10],
                // A row without this column -> blank.
                effectiveRange = cells.getOrElse(11) { "" }
            )
        }
        return ParseResult(profiles, rejected)
    }

    /**
     * Picks a name that does not collide, appending " (2)", " (3)", ... as needed.
     */
    fun uniqueName(candidate: String, taken: Set<String>): String {
        // For "Rifle" with "Rifle" and "Rifle (2)" taken this returns "Rifle (3)".
        if (candidate !in taken) return candidate
        var n = 2
        while ("$candidate ($n)" in taken) n++
        return "$candidate ($n)"
    }
}
