package com.belsaren.plugin

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.TrajectoryResult
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.DangerSpace
import com.belsaren.plugin.ballistic.tools.WezCacheKey
import com.belsaren.plugin.ballistic.tools.WezSettings
import com.belsaren.plugin.document.DocumentGateway
import com.belsaren.plugin.document.PendingDocumentExport
import com.belsaren.plugin.settings.MeasurementUnit
import com.belsaren.plugin.settings.TableColumn
import com.belsaren.plugin.settings.TableDistances
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.ui.tabs.BallisticTableRow
import kotlin.math.min

/** Binds the tables section: the firing table and its CSV export. */
internal fun BelsaRenPlugin.bindTablesSection(root: View) {
    // Until this runs, renderBallisticTables does nothing.
    tablesSection = root.findViewById(R.id.bcSectionTables)
    root.findViewById<View>(R.id.btnExportTablesCsv).setOnClickListener { exportTablesCsv() }
}

/** What the firing table is computed from: the form's rifle and weather, its shot azimuth and the tools' WEZ settings. */
private class TableInputs(
    val profileName: String,
    val rifle: RifleParameters,
    val weather: WeatherParameters,
    val azimuthDegrees: Double,
    val wezSettings: WezSettings,
)

/** One row of the firing table: its distance, the solution (null without one), WEZ and danger space while known. */
private class TableLine(
    val distanceMeters: Int,
    val result: TrajectoryResult?,
    val wezPercent: Int?,
    val dangerSpace: DangerSpace.Result?,
)

/** Null while the form holds no complete rifle and weather. */
private fun BelsaRenPlugin.tableInputs(): TableInputs? {
    val prefs = sharedPrefs() ?: return null
    val (rifle, weather) = buildRifleWeatherSnapshot?.invoke() ?: return null
    /**
     * The azimuth comes from the stored shot azimuth. If that is absent or unparsable, the
     * ShotParameters default is used.
     */
    return TableInputs(
        profileName = selectedProfileName(),
        rifle = rifle,
        weather = weather,
        azimuthDegrees = PolaLiczbowe.parseDecimal(prefs.getString(BelsaRenPluginKt.PREF_SHOT_AZIMUTH, null))
            ?: ShotParameters().targetAzimuthDegrees,
        wezSettings = toolsWezSettings(),
    )
}

/** A row per distance of the settings' [TableDistances]; WEZ and danger space from the caches. */
private fun BelsaRenPlugin.tableLines(inputs: TableInputs?): List<TableLine> =
    pluginSettings.tableDistances.distances().map { distance ->
        if (inputs == null) return@map TableLine(distance, null, null, null)
        // The key covers profile, rifle, weather, WEZ settings, distance and azimuth, so any
        // change among them misses the cache.
        val key = WezCacheKey.build(
            inputs.profileName, inputs.rifle, inputs.weather, inputs.wezSettings, distance.toDouble(), inputs.azimuthDegrees,
        )
        TableLine(
            distance,
            solveShot(ShotParameters(distance.toDouble(), targetAzimuthDegrees = inputs.azimuthDegrees), inputs.rifle, inputs.weather),
            tableWezCache[key],
            tableDangerSpaceCache[key],
        )
    }

/** Holds in the settings' angular unit (U/D/L/R or signs), drop in the height unit, time of flight in seconds. */
private fun BelsaRenPlugin.ballisticTableRow(result: TrajectoryResult): BallisticTableRow {
    // Any angular unit other than MOA shows the mrad texts.
    val moa = pluginSettings.unitFor(UnitQuantity.ANGULAR_SETTING) == MeasurementUnit.MOA
    val heightUnit = pluginSettings.unitFor(UnitQuantity.TARGET_HEIGHT)
    // The drop goes from inches to metres to the height unit: 10 in is 0.254 m. Mach is retained
    // velocity over the speed of sound, for example 1100 / 1125 fps ≈ 0.98.
    return BallisticTableRow(
        elevationText = if (moa) result.dropDirectionTextMOA else result.dropDirectionTextMRAD,
        directionText = if (moa) result.windDirectionTextMOA else result.windDirectionTextMRAD,
        dropText = fmt(heightUnit.fromModel(result.dropInches * METERS_PER_INCH), heightUnit.decimals),
        timeOfFlightText = fmt(result.timeOfFlightSec, 2),
        machNumber = result.retainedVelocityFps / result.soundSpeedFps,
    )
}

/**
 * Draws the firing table: a row per distance of the settings, the settings' columns, transsonic and
 * subsonic rows marked while the settings ask for it. Starts the WEZ and danger space of the rows
 * not cached yet; they redraw the table when done.
 */
internal fun BelsaRenPlugin.renderBallisticTables() {
    val section = tablesSection ?: return
    val container = section.findViewById<LinearLayout>(R.id.tablesContainer)
    val context = container.context
    val settings = pluginSettings
    val distanceUnit = settings.unitFor(UnitQuantity.DISTANCE)
    val heightUnit = settings.unitFor(UnitQuantity.TARGET_HEIGHT)
    section.findViewById<TextView>(R.id.tvSectionTables).text = context.getString(
        R.string.bc_section_tables_with_unit, context.getString(settings.unitFor(UnitQuantity.ANGULAR_SETTING).symbolResId),
    )
    fun withUnit(labelRes: Int, unit: MeasurementUnit) =
        context.getString(R.string.bc_label_with_unit, context.getString(labelRes), context.getString(unit.symbolResId))
    val columns = TableColumn.entries.filter(settings::showsTableColumn)
    val header = listOf(withUnit(R.string.bc_table_col_distance, distanceUnit) to TableColumn.DISTANCE_COLUMN_WIDTH_DP) +
        columns.map { column ->
            when (column) {
                TableColumn.DROP -> withUnit(column.labelResId, heightUnit)
                TableColumn.DANGER_SPACE -> withUnit(column.labelResId, distanceUnit)
                else -> context.getString(column.labelResId)
            } to column.widthDp
        }
    // The whole table is rebuilt on each call.
    container.removeAllViews()
    container.addView(tableRow(context, R.drawable.bg_op_table_header_cell, header.map { (text, width) -> text to fixedWidth(context, width) }))
    val inputs = tableInputs()
    val lines = tableLines(inputs)
    for (line in lines) {
        val row = line.result?.let(::ballisticTableRow)
        val cells = listOf(fmt(distanceUnit.fromModel(line.distanceMeters.toDouble()), 0) to TableColumn.DISTANCE_COLUMN_WIDTH_DP) +
            columns.map { column ->
                val text = when (column) {
                    TableColumn.ELEVATION -> row?.elevationText
                    TableColumn.WINDAGE -> row?.directionText
                    TableColumn.DROP -> row?.dropText
                    TableColumn.TIME_OF_FLIGHT -> row?.timeOfFlightText
                    // Without inputs the cell shows NO_SOLUTION_TEXT. With inputs but no cached
                    // value it shows PENDING_TEXT until the background run redraws.
                    TableColumn.WEZ -> inputs?.let { line.wezPercent?.let { "$it%" } ?: PENDING_TEXT }
                    TableColumn.DANGER_SPACE -> inputs?.let { line.dangerSpace?.let { dangerSpaceText(it, distanceUnit) } ?: PENDING_TEXT }
                }
                (text ?: BelsaRenPluginKt.NO_SOLUTION_TEXT) to column.widthDp
            }
        container.addView(tableRow(context, speedZoneBackground(row), cells.map { (text, width) -> text to fixedWidth(context, width) }))
    }
    if (settings.tableDistances.truncated) {
        container.addView(TextView(context).apply {
            text = context.getString(R.string.bc_table_truncated, TableDistances.MAX_ROWS)
            setTextColor(context.getColor(R.color.tab_label_idle))
        })
    }
    // Background runs start only after the table is drawn, and only when inputs exist.
    computeMissingTableColumns(inputs ?: return, lines, columns)
}

/** Starts the WEZ and danger space of the rows not cached (one batch of each at a time). */
private fun BelsaRenPlugin.computeMissingTableColumns(inputs: TableInputs, lines: List<TableLine>, columns: List<TableColumn>) {
    // A row counts as missing even when its column is hidden, but a batch starts only when the
    // column is shown.
    val missingWez = lines.filter { it.wezPercent == null }.map { it.distanceMeters.toDouble() }
    if (TableColumn.WEZ in columns && missingWez.isNotEmpty() && !wezTableComputationRunning) {
        // The flag is set before the run starts, so a render during the run does not start a
        // second batch. Rows still missing then wait for the redraw after it.
        wezTableComputationRunning = true
        runInBackground {
            computeMissingTableWezInBackground(
                missingWez, inputs.profileName, inputs.rifle, inputs.weather, inputs.azimuthDegrees, inputs.wezSettings,
            )
        }
    }
    val missingDangerSpace = lines.filter { it.dangerSpace == null }.map { it.distanceMeters.toDouble() }
    if (TableColumn.DANGER_SPACE in columns && missingDangerSpace.isNotEmpty() && !dangerSpaceTableComputationRunning) {
        dangerSpaceTableComputationRunning = true
        runInBackground {
            // The target height goes from cm to m: 50 cm is 0.5 m.
            computeMissingTableDangerSpaceInBackground(
                missingDangerSpace, inputs.profileName, inputs.rifle, inputs.weather, inputs.azimuthDegrees,
                inputs.wezSettings.target.heightCm / CENTIMETERS_PER_METER, inputs.wezSettings,
            )
        }
    }
}

/**
 * Subsonic is tested first, so SUBSONIC_MACH must lie below TRANSSONIC_MACH or the transsonic tint
 * never shows.
 */
private fun BelsaRenPlugin.speedZoneBackground(row: BallisticTableRow?): Int = when {
    row == null || !pluginSettings.highlightSpeedZones -> R.drawable.bg_op_table_cell
    row.machNumber < BelsaRenPluginKt.SUBSONIC_MACH -> R.drawable.bg_table_cell_subsonic
    row.machNumber < BelsaRenPluginKt.TRANSSONIC_MACH -> R.drawable.bg_table_cell_transsonic
    else -> R.drawable.bg_op_table_cell
}

/** Short and long of the target, in [unit]; an open far end as ∞. */
private fun BelsaRenPlugin.dangerSpaceText(result: DangerSpace.Result, unit: MeasurementUnit): String {
    // Only values at or above zero get an explicit "+"; zero shows as "+0".
    fun signed(meters: Double) = (if (meters >= 0.0) "+" else "") + fmt(unit.fromModel(meters), 0)
    // An open far end shows only the near side as an offset from the target, followed by "+∞".
    return when (result) {
        is DangerSpace.Result.Bounded -> signed(result.toleranceNearMeters) + "/" + signed(result.toleranceFarMeters)
        is DangerSpace.Result.Unbounded -> signed(result.nearMeters - result.targetDistanceMeters) + "/+∞"
        DangerSpace.Result.None -> BelsaRenPluginKt.NO_SOLUTION_TEXT
    }
}

/** A cell [widthDp] wide. */
private fun fixedWidth(context: Context, widthDp: Int) =
    LinearLayout.LayoutParams((widthDp * context.resources.displayMetrics.density).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)

/**
 * The danger space of a shot over [distanceMeters] toward [azimuthDegrees] at a target
 * [targetHeightMeters] tall: the path sampled every DANGER_SPACE_SAMPLE_STEP_METERS out to
 * DANGER_SPACE_TAIL_METERS beyond the target, DANGER_SPACE_MAX_METERS at most.
 */
internal fun BelsaRenPlugin.computeDangerSpace(
    rifle: RifleParameters,
    weather: WeatherParameters,
    distanceMeters: Double,
    azimuthDegrees: Double,
    targetHeightMeters: Double,
): DangerSpace.Result {
    // The path is sampled past the target by the tail, but never beyond the maximum. With a 200 m
    // tail and a 2500 m maximum, 800 m runs to 1000 m and 2400 m runs to 2500 m.
    val samples = BallisticCalculator.trajectoryProfile(
        ShotParameters(distanceMeters, targetAzimuthDegrees = azimuthDegrees), rifle, towardAzimuth(weather, azimuthDegrees),
        sampleEveryMeters = BelsaRenPluginKt.DANGER_SPACE_SAMPLE_STEP_METERS,
        maxRangeMeters = min(distanceMeters + BelsaRenPluginKt.DANGER_SPACE_TAIL_METERS, BelsaRenPluginKt.DANGER_SPACE_MAX_METERS),
    )
    return DangerSpace.compute(samples, distanceMeters, targetHeightMeters)
}

/**
 * Saves the firing table as CSV through the host's create-document picker: the settings' columns,
 * values in the model's units (m, mil, s, %), danger space as its near and far ends.
 */
private fun BelsaRenPlugin.exportTablesCsv() {
    val columns = TableColumn.entries.filter(pluginSettings::showsTableColumn)
    // Danger space fills two CSV columns, so the header widens to match.
    val header = listOf("distance") + columns.flatMap { column ->
        if (column == TableColumn.DANGER_SPACE) listOf("danger_space_near", "danger_space_far") else listOf(column.name.lowercase())
    }
    val rows = tableLines(tableInputs()).map { line ->
        val result = line.result
        // Distances are always written in metres, whatever the display unit.
        listOf(line.distanceMeters.toString()) + columns.flatMap { column ->
            when (column) {
                TableColumn.ELEVATION -> listOf(result?.let { fmt(it.dropMil, 2) })
                TableColumn.WINDAGE -> listOf(result?.let { fmt(it.windMil, 2) })
                TableColumn.DROP -> listOf(result?.let { fmt(it.dropInches * METERS_PER_INCH, 3) })
                TableColumn.TIME_OF_FLIGHT -> listOf(result?.let { fmt(it.timeOfFlightSec, 3) })
                // A WEZ or danger space not computed yet is written empty; exporting starts no
                // computation.
                TableColumn.WEZ -> listOf(line.wezPercent?.toString())
                TableColumn.DANGER_SPACE -> when (val space = line.dangerSpace) {
                    is DangerSpace.Result.Bounded -> listOf(fmt(space.nearMeters, 0), fmt(space.farMeters, 0))
                    is DangerSpace.Result.Unbounded -> listOf(fmt(space.nearMeters, 0), null)
                    else -> listOf(null, null)
                }
            }.map { it.orEmpty() }
        }
    }
    // Every line, the last included, ends with "\n". Fields are not quoted.
    val csv = (listOf(header) + rows).joinToString("") { it.joinToString(",") + "\n" }
    // toByteArray() without a charset writes UTF-8.
    exportDocument(
        PendingDocumentExport(DocumentGateway().fileName(TABLES_CSV_BASE_NAME, "csv"), csv.toByteArray(), R.string.bc_toast_csv_saved),
        "text/csv",
    )
}

/** Shown in a WEZ or danger-space cell while it is computed. */
private const val PENDING_TEXT = "…"

/**
 * The international inch, exactly 25.4 mm.
 */
private const val METERS_PER_INCH = 0.0254

private const val CENTIMETERS_PER_METER = 100.0

private const val TABLES_CSV_BASE_NAME = "belsaren_tables"
