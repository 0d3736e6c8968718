package com.belsaren.plugin

import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.belsaren.plugin.document.DocumentGateway
import com.belsaren.plugin.document.PendingDocumentExport
import com.belsaren.plugin.settings.PluginLocale
import com.belsaren.plugin.target.TargetCsvParser

/**
 * Exports the OP targets as CSV (btnExportOpCsv): the header row of the pane's language that
 * [TargetCsvParser] skips, then a row per target (name, MGRS, distance in metres, azimuth, the two
 * holds as the table shows them, height above the ground in metres), so bulk adding the file gives
 * the same targets.
 */
internal fun BelsaRenPlugin.exportOpCsv() {
    // An empty table only gives a toast, and no file is written.
    if (opTargets.isEmpty()) {
        opToast(R.string.bc_op_table_empty)
        return
    }
    // The Polish header is used only when the resolved language is "pl"; every other language gets
    // the English one.
    val polish = PluginLocale.localeTag(pluginSettings.language, PluginLocale.systemLanguage()) == "pl"
    val header = if (polish) TargetCsvParser.POLSKI_NAGLOWEK else TargetCsvParser.ANGIELSKI_NAGLOWEK
    val rows = opTargets.map { target ->
        val metrics = opTargetMetrics(target)
        val solution = opTargetSolution(target)
        listOf(
            target.name,
            CoordinateFormatUtilities.formatToString(target.point, CoordinateFormat.MGRS),
            metrics?.let { fmt(it.distanceMeters, 0) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            metrics?.let { fmt(it.azimuthDegrees, 0) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            solution?.elevation ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            solution?.windage ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            target.heightAboveGroundMeters.toString(),
        )
    }
    // Every row, the last included, ends with "\n". Each cell goes through csvCell.
    val csv = (listOf(header) + rows).joinToString("") { row -> row.joinToString(",", transform = ::csvCell) + "\n" }
    exportDocument(
        PendingDocumentExport(DocumentGateway().fileName(OP_CSV_BASE_NAME, "csv"), csv.toByteArray(Charsets.UTF_8), R.string.bc_toast_csv_saved),
        "text/csv",
    )
}

/** A cell as CSV holds it: quoted (with quotes doubled) when it has a comma, a quote or a line break. */
private fun csvCell(text: String): String =
    if (text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + text.replace("\"", "\"\"") + "\"" else text

/** File name of the OP CSV before its time stamp. */
private const val OP_CSV_BASE_NAME = "belsaren_op_targets"
