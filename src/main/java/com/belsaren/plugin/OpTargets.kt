package com.belsaren.plugin

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.atakmap.android.maps.ar
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.TrajectoryResult
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.ShotSolutionProvider
import com.belsaren.plugin.ballistic.tools.WezCacheKey
import com.belsaren.plugin.ballistic.tools.WezSettings
import com.belsaren.plugin.document.DocumentGateway
import com.belsaren.plugin.garmin.WatchSolution
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.los.LosService
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.rangecard.ShotSolutionInput
import com.belsaren.plugin.rangecard.SlopeAngle
import com.belsaren.plugin.settings.AngularSettingFormat
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.target.BulkRejectReason
import com.belsaren.plugin.target.BulkRejected
import com.belsaren.plugin.target.BulkTargetCandidate
import com.belsaren.plugin.target.BulkTargetPlan
import com.belsaren.plugin.target.CsvMalformedLine
import com.belsaren.plugin.target.TargetCsvParser
import com.belsaren.plugin.trajectory.BulletPathGeometry
import com.belsaren.plugin.trajectory.BulletPathOverlay
import com.belsaren.plugin.ui.firedialog.FireDialogTarget
import com.belsaren.plugin.ui.op.BulkTargetDialog
import java.util.UUID
import kotlin.math.cos

/** Most targets one OP holds; bulk adding stops there. */
internal const val OP_TARGET_COUNT_LIMIT = 20

/**
 * Terrain elevation is NaN where the map has none. Both that and an invalid point altitude become
 * null, so no altitude is ever computed from NaN.
 */
private fun BelsaRenPlugin.losService() = LosService<GeoPoint>(
    terrainAltitudeMeters = { mapView?.getTerrainElevation(it.latitude, it.longitude)?.takeUnless(Double::isNaN) },
    pointAltitudeMeters = { it.altitude.takeIf { altitude -> GeoPoint.isAltitudeValid(altitude) } },
    distanceMeters = GeoCalculations::distanceTo,
    bearingDegrees = GeoCalculations::bearingTo,
    pointAtDistance = GeoCalculations::pointAtDistance,
    latitudeOf = { it.latitude },
    longitudeOf = { it.longitude },
)

/**
 * Altitude above the ellipsoid of [point] raised by [heightOffsetMeters]: its own altitude, else the
 * terrain's; null when neither is known.
 */
internal fun BelsaRenPlugin.resolveAbsoluteAltitudeMeters(point: GeoPoint, heightOffsetMeters: Double): Double? =
    losService().absoluteAltitudeMeters(point, heightOffsetMeters)

/** The point the targets are measured from, as the reference mode says; null while it is unknown. */
internal fun BelsaRenPlugin.referencePoint(): GeoPoint? = when (opReferenceMode) {
    OpReferenceMode.OP -> opPoint()
    else -> selfPoint()
}

/** The OP height counts for shots from the OP; the own position's altitude is the shooter's. */
private fun BelsaRenPlugin.referenceHeightOffsetMeters(): Double =
    if (opReferenceMode == OpReferenceMode.OP) opHeightOffsetMeters else 0.0

/** Distance and azimuth of [target] from the reference, null while the reference is unknown. */
internal fun BelsaRenPlugin.opTargetMetrics(target: OpTarget): OpTargetMetrics? {
    val reference = referencePoint() ?: return null
    return OpTargetMetrics(
        GeoCalculations.distanceTo(reference, target.point),
        normalizeDegrees(GeoCalculations.bearingTo(reference, target.point)),
    )
}

/**
 * The shot at [target] from the reference, with the slope between both altitudes (level while one
 * is unknown); null while the reference is unknown or there is no solution.
 */
private fun BelsaRenPlugin.opTargetTrajectory(target: OpTarget): TrajectoryResult? {
    val metrics = opTargetMetrics(target) ?: return null
    return solveShotForTarget(metrics.distanceMeters, opTargetSlopeDegrees(target, metrics) ?: 0.0, metrics.azimuthDegrees)
}

/** Angle from the reference up (positive) or down to [target]; null while an altitude or the reference is unknown. */
internal fun BelsaRenPlugin.opTargetSlopeDegrees(target: OpTarget, metrics: OpTargetMetrics): Double? {
    val reference = referencePoint() ?: return null
    return SlopeAngle.INSTANCE.compute(
        metrics.distanceMeters,
        resolveAbsoluteAltitudeMeters(reference, referenceHeightOffsetMeters()),
        resolveAbsoluteAltitudeMeters(target.point, target.heightAboveGroundMeters),
    ).slopeDegrees
}

/** Elevation and direction holds of [target] from the reference; null while the reference is unknown. */
internal fun BelsaRenPlugin.opTargetSolution(target: OpTarget): ShotSolutionInput? {
    // Checked here because holdTexts never returns null, so callers can tell a missing reference
    // from a missing solution.
    referencePoint() ?: return null
    return holdTexts(opTargetTrajectory(target))
}

/**
 * Null while there is no rifle and weather snapshot. The calculator takes the slant range: 1000 m
 * horizontal at 10° up gives 1000 / cos 10° ≈ 1015.4 m. Near ±90° the divisor nears zero and the
 * range grows without bound.
 */
private fun BelsaRenPlugin.solveShotForTarget(horizontalRangeMeters: Double, elevationAngleDegrees: Double, azimuthDegrees: Double) =
    buildRifleWeatherSnapshot?.invoke()?.let { (rifle, weather) ->
        // The calculator takes the distance along the line of sight.
        val slantMeters = horizontalRangeMeters / cos(Math.toRadians(elevationAngleDegrees))
        solveShot(ShotParameters(slantMeters, elevationAngleDegrees, azimuthDegrees), rifle, weather)
    }

private fun BelsaRenPlugin.holdTexts(result: TrajectoryResult?) = ShotSolutionInput(
    result?.let { holdText(it, elevation = true) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
    result?.let { holdText(it, elevation = false) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
)

/**
 * Elevation and direction holds (as the targets section shows them) of a shot over
 * [horizontalRangeMeters] at [elevationAngleDegrees] up or down, toward [azimuthDegrees] (for the
 * wind); [BelsaRenPluginKt.NO_SOLUTION_TEXT] while there is no solution.
 */
internal fun BelsaRenPlugin.calculateShotSolutionForTarget(
    horizontalRangeMeters: Double,
    elevationAngleDegrees: Double,
    azimuthDegrees: Double,
): ShotSolutionInput = holdTexts(solveShotForTarget(horizontalRangeMeters, elevationAngleDegrees, azimuthDegrees))

/** The OP targets as the fire dialog calls them (those the reference can be measured to). */
internal fun BelsaRenPlugin.fireDialogTargets(): List<FireDialogTarget> {
    // The shooter depends only on the reference, so one entry is built and shared by every target.
    val reference = referencePoint() ?: return emptyList()
    val shooter = ShotLogEntry.Shooter(
        CoordinateFormatUtilities.formatToString(reference, CoordinateFormat.MGRS),
        resolveAbsoluteAltitudeMeters(reference, referenceHeightOffsetMeters()),
        fromOp = opReferenceMode == OpReferenceMode.OP,
    )
    return opTargets.mapNotNull { target ->
        val metrics = opTargetMetrics(target) ?: return@mapNotNull null
        FireDialogTarget(
            id = target.uid,
            name = target.name,
            mgrs = CoordinateFormatUtilities.formatToString(target.point, CoordinateFormat.MGRS),
            distanceMeters = metrics.distanceMeters,
            azimuthDegrees = metrics.azimuthDegrees,
            heightAboveGroundMeters = target.heightAboveGroundMeters,
            size = opTargetWezSettings(target).target,
            solution = opTargetTrajectory(target)?.let { MilSolution(it.dropMil, it.windMil) },
            wezPercent = opTargetWezPercent(target),
            shooter = shooter,
            uid = target.uid,
        )
    }
}

/**
 * The OP targets as the watch shows them: name, range in whole units of the settings' distance unit
 * (so the 20-byte data line keeps both holds whole) and the two holds with a tenth of the settings'
 * angular unit (elevation U/D, windage signed).
 */
internal fun BelsaRenPlugin.watchSolutions(): List<WatchSolution> = opTargets.mapIndexed { index, target ->
    val metrics = opTargetMetrics(target)
    val result = opTargetTrajectory(target)
    val unit = pluginSettings.unitFor(UnitQuantity.ANGULAR_SETTING)
    fun hold(mil: Double, moa: Double, elevation: Boolean) = AngularSettingFormat.format(mil, moa, unit, elevation, "U", "D")
    // Every target gets an entry, even with no metrics or no solution, so index and count always
    // match the OP's list. Missing fields carry the no-solution text.
    WatchSolution(
        index, opTargets.size, target.name,
        metrics?.let { fmt(pluginSettings.unitFor(UnitQuantity.DISTANCE).fromModel(it.distanceMeters), 0) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
        result?.let { hold(it.dropMil, it.dropMoa, elevation = true) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
        result?.let { hold(it.windMil, it.windMoa, elevation = false) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
    )
}

/**
 * The bullet path of each OP target from the reference, sampled every
 * BULLET_PATH_SAMPLE_STEP_METERS and placed at the shooter's altitude (raised by the OP height from
 * the OP); none for a target nearer than BULLET_PATH_MIN_DISTANCE_METERS, nor while the shooter's
 * altitude or the rifle and weather are unknown.
 */
internal fun BelsaRenPlugin.opTargetBulletPaths(): List<BulletPathOverlay.Path> {
    val reference = referencePoint() ?: return emptyList()
    // The path is placed at an absolute muzzle altitude, so an unknown one hides every path rather
    // than assuming a height.
    val muzzleAltitude = resolveAbsoluteAltitudeMeters(reference, referenceHeightOffsetMeters()) ?: return emptyList()
    val (rifle, weather) = buildRifleWeatherSnapshot?.invoke() ?: return emptyList()
    return opTargets.mapNotNull { target ->
        val metrics = opTargetMetrics(target) ?: return@mapNotNull null
        // Targets nearer than the minimum distance get no path.
        if (metrics.distanceMeters < BelsaRenPluginKt.BULLET_PATH_MIN_DISTANCE_METERS) return@mapNotNull null
        val slope = opTargetSlopeDegrees(target, metrics) ?: 0.0
        // This is the same slant conversion as in solveShotForTarget; keep the two in step, or the
        // drawn path and the listed holds describe different shots. The wind is turned to this
        // target's line of fire.
        val samples = BallisticCalculator.trajectoryProfile(
            ShotParameters(metrics.distanceMeters / cos(Math.toRadians(slope)), slope, metrics.azimuthDegrees),
            rifle, towardAzimuth(weather, metrics.azimuthDegrees),
            sampleEveryMeters = BelsaRenPluginKt.BULLET_PATH_SAMPLE_STEP_METERS,
        )
        BulletPathOverlay.Path(target.uid, reference, metrics.azimuthDegrees, BulletPathGeometry.build(samples, muzzleAltitude, slope))
    }
}

/** Solves the WEZ's shots toward [azimuthDegrees], with the form's wind turned to that line of fire. */
internal fun BelsaRenPlugin.wezSolutionProvider(
    rifle: RifleParameters,
    weather: WeatherParameters,
    azimuthDegrees: Double,
): ShotSolutionProvider = WezShotSolutionProvider(azimuthDegrees, rifle, towardAzimuth(weather, azimuthDegrees))

/** Makes a target marker of this plug-in on the map. */
internal fun BelsaRenPlugin.newTargetMarker(uid: String, name: String, point: GeoPoint): ar? {
    // Without a map no marker is made and the caller gets null.
    val map = mapView ?: return null
    return ar(point, uid).apply {
        type = BelsaRenPluginKt.TARGET_MARKER_TYPE
        title = name
        // These meta values mark the marker as this plug-in's OP target.
        setMetaString(BelsaRenPluginKt.META_BELSAREN_OWNER, BelsaRenPluginKt.META_BELSAREN_OWNER_VALUE)
        setMetaBoolean(BelsaRenPluginKt.META_BELSAREN_OP_TARGET, true)
        map.rootGroup.d(this)
    }
}

/** Adds [target] to the OP's list and follows its marker. */
internal fun BelsaRenPlugin.addOpTarget(target: OpTarget) {
    // This only adds the target and listens to it. Persisting and redrawing are left to the
    // caller, as addBulkTargets does once per batch.
    opTargets += target
    val listener = OpTargetPointListener(target, this)
    target.marker.addOnPointChangedListener(listener)
    // Without pointListeners the listener stays on the marker but is not registered under the uid.
    pointListeners?.register(target.uid, target.marker, listener)
}

private fun BelsaRenPlugin.evaluateLos(target: OpTarget) {
    val reference = referencePoint()
    if (reference == null) {
        // Clearing the key means the next request with a reference carries nothing from an earlier
        // one. The sample counts keep their last values.
        target.losState = OpTargetLosState.UNKNOWN
        target.losKey = null
        return
    }
    val result = losService().evaluate(LosService.Request(
        target.point, reference, target.heightAboveGroundMeters, referenceHeightOffsetMeters(), target.losKey, target.losState,
    ))
    target.losState = result.state
    target.losKey = result.cacheKey
    target.losRequiredSamples = result.requiredSamples
    target.losObtainedSamples = result.obtainedSamples
}

/** Recomputes one target after its marker moved: line of sight, label, its row, the map overlays. */
internal fun BelsaRenPlugin.refreshOpTargetPresentation(target: OpTarget) {
    // Line of sight is evaluated before the table is drawn, because each row shows its state.
    evaluateLos(target)
    target.marker.title = target.name
    renderOpTargetsTable()
    openFireDialog?.refresh()
    watchLink?.refresh()
    redrawReticle?.invoke()
    refreshMapOverlays()
}

/** Recomputes all targets (the reference, the profile or the weather changed). */
internal fun BelsaRenPlugin.refreshAllOpTargetsPresentation() {
    // All states are updated first, so the table is drawn once with every target current.
    for (target in opTargets) evaluateLos(target)
    renderOpTargetsTable()
    openFireDialog?.refresh()
    watchLink?.refresh()
    redrawReticle?.invoke()
    refreshMapOverlays()
}

/** WEZ settings of the tools: target size and the uncertainties. */
internal fun BelsaRenPlugin.toolsWezSettings(): WezSettings {
    // Without shared preferences, every value is passed as null.
    val prefs = sharedPrefs()
    return WezSettings.fromStrings(
        prefs?.getString(WezSettings.PREF_TARGET_WIDTH, null),
        prefs?.getString(WezSettings.PREF_TARGET_HEIGHT, null),
        prefs?.getString(WezSettings.PREF_GROUP_MOA, null),
        prefs?.getString(WezSettings.PREF_WIND_SIGMA, null),
        prefs?.getString(WezSettings.PREF_MV_SIGMA, null),
        prefs?.getString(WezSettings.PREF_RANGE_SIGMA, null),
    )
}

/** WEZ settings of the tools with [target]'s own override applied. */
private fun BelsaRenPlugin.opTargetWezSettings(target: OpTarget): WezSettings = target.wez.applyTo(toolsWezSettings())

/**
 * Empty when no profile is selected or there are no preferences; this value is part of the WEZ
 * key.
 */
internal fun BelsaRenPlugin.selectedProfileName(): String =
    sharedPrefs()?.getString(ProfileRepository.KEY_SELECTED_PROFILE, null).orEmpty()

/** The key a WEZ result of [target] carries while it still fits the target's inputs. */
private fun BelsaRenPlugin.opTargetWezKey(
    target: OpTarget,
    metrics: OpTargetMetrics,
    rifle: RifleParameters,
    weather: WeatherParameters,
    settings: WezSettings = opTargetWezSettings(target),
): String = WezCacheKey.build(selectedProfileName(), rifle, weather, settings, metrics.distanceMeters, metrics.azimuthDegrees)

/** The WEZ of [target] in percent, null while none fits its current inputs. */
internal fun BelsaRenPlugin.opTargetWezPercent(target: OpTarget): Double? {
    val (rifle, weather) = buildRifleWeatherSnapshot?.invoke() ?: return null
    val metrics = opTargetMetrics(target) ?: return null
    val marker = target.marker
    // A stored WEZ counts only while its key equals one rebuilt from the current profile, rifle,
    // weather, settings, distance and azimuth. Moving the target or changing any of these makes it
    // read as missing until a later batch stores a matching key.
    if (marker.getMetaString(BelsaRenPluginKt.META_WEZ_KEY, null) != opTargetWezKey(target, metrics, rifle, weather)) return null
    // NaN stands for a key with no stored percent and is reported as null.
    return marker.getMetaDouble(BelsaRenPluginKt.META_WEZ_PERCENT, Double.NaN).takeUnless(Double::isNaN)
}

/** Starts the WEZ of the targets whose result no longer fits (one batch at a time). */
private fun BelsaRenPlugin.computeMissingOpTargetWez() {
    // Only one batch runs at a time; targets that go stale while it runs are picked up by a later
    // call.
    if (wezComputationRunning) return
    val (rifle, weather) = buildRifleWeatherSnapshot?.invoke() ?: return
    val settingsByTarget = HashMap<String, WezSettings>()
    val pending = opTargets.mapNotNull { target ->
        val metrics = opTargetMetrics(target) ?: return@mapNotNull null
        // Each target's settings are resolved once and handed to the batch, so the batch works
        // with the same settings its key was built from.
        val settings = opTargetWezSettings(target).also { settingsByTarget[target.uid] = it }
        val key = opTargetWezKey(target, metrics, rifle, weather, settings)
        if (target.marker.getMetaString(BelsaRenPluginKt.META_WEZ_KEY, null) == key) null
        else Triple(target, metrics.distanceMeters, metrics.azimuthDegrees)
    }
    // With nothing to compute, the running flag is left unset.
    if (pending.isEmpty()) return
    wezComputationRunning = true
    val computation = WezBackgroundComputation(pending, this, settingsByTarget, rifle, weather, selectedProfileName())
    runInBackground { computation.execute() }
}

/**
 * Draws the OP targets table (a row per target: name and line of sight, MGRS, distance, azimuth,
 * height, holds, WEZ, then its edit and delete cells) and starts the WEZ that is missing.
 */
internal fun BelsaRenPlugin.renderOpTargetsTable() {
    // This runs before the container lookup, so the WEZ is started even while the section has no
    // view.
    computeMissingOpTargetWez()
    val container = opSection?.findViewById<LinearLayout>(R.id.opTargetsContainer) ?: return
    val context = container.context
    // The table is rebuilt from scratch on every call.
    container.removeAllViews()
    if (opTargets.isEmpty()) {
        // An empty list shows one full-width row and no header.
        container.addView(tableRow(context, R.drawable.bg_op_table_cell, listOf(context.getString(R.string.bc_op_table_empty) to weighted(1f))))
        return
    }
    val distanceUnit = pluginSettings.unitFor(UnitQuantity.DISTANCE)
    val heightUnit = pluginSettings.unitFor(UnitQuantity.TARGET_HEIGHT)
    fun withUnit(labelRes: Int, symbolRes: Int) =
        context.getString(R.string.bc_label_with_unit, context.getString(labelRes), context.getString(symbolRes))
    val header = listOf(
        context.getString(R.string.bc_op_col_target),
        context.getString(R.string.bc_op_col_mgrs),
        withUnit(R.string.bc_op_col_distance_short, distanceUnit.symbolResId),
        context.getString(R.string.bc_op_col_azimuth_short),
        withUnit(R.string.bc_op_col_height_short, heightUnit.symbolResId),
        context.getString(R.string.bc_op_col_elevation),
        context.getString(R.string.bc_op_col_direction),
        context.getString(R.string.bc_op_col_wez_short),
        context.getString(R.string.bc_op_col_edit_short),
        context.getString(R.string.bc_op_col_delete_short),
    )
    // zip stops at the shorter list, so the header and every row must keep exactly one entry per
    // COLUMN_WEIGHTS entry. An extra cell or weight is dropped without error.
    container.addView(tableRow(context, R.drawable.bg_op_table_header_cell, header.zip(COLUMN_WEIGHTS.map(::weighted))))
    for ((index, target) in opTargets.withIndex()) {
        val metrics = opTargetMetrics(target)
        val solution = opTargetSolution(target)
        // Any state other than clear or obstructed reads as unknown.
        val los = when (target.losState) {
            OpTargetLosState.CLEAR -> R.string.bc_op_los_clear
            OpTargetLosState.OBSTRUCTED -> R.string.bc_op_los_blocked
            else -> R.string.bc_op_los_unknown
        }
        val cells = listOf(
            target.name + "\n" + context.getString(los),
            CoordinateFormatUtilities.formatToString(target.point, CoordinateFormat.MGRS),
            metrics?.let { fmt(distanceUnit.fromModel(it.distanceMeters), 0) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            metrics?.let { fmt(it.azimuthDegrees, 0) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            fmt(heightUnit.fromModel(target.heightAboveGroundMeters), heightUnit.decimals),
            solution?.elevation ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            solution?.windage ?: BelsaRenPluginKt.NO_SOLUTION_TEXT,
            opTargetWezText(target),
            EDIT_CELL_TEXT,
            DELETE_CELL_TEXT,
        )
        // Even rows use the plain background and odd rows the alternate one.
        val background = if (index % 2 == 0) R.drawable.bg_op_table_cell else R.drawable.bg_op_table_cell_alt
        val row = tableRow(context, background, cells.zip(COLUMN_WEIGHTS.map(::weighted)))
        // The edit and delete cells are found by position, so they must stay the last two cells of
        // the row.
        row.getChildAt(cells.size - 2).setOnClickListener { showOpTargetEdit(target) }
        row.getChildAt(cells.size - 1).setOnClickListener { deleteOpTarget(target) }
        container.addView(row)
    }
}

/** The WEZ of [target] as the table shows it, [BelsaRenPluginKt.NO_SOLUTION_TEXT] while none fits. */
internal fun BelsaRenPlugin.opTargetWezText(target: OpTarget): String =
    opTargetWezPercent(target)?.let { fmt(it, 0) + "%" } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT

/**
 * Shares of the row's width: target, MGRS, distance, azimuth, height, elevation, direction, WEZ,
 * edit, delete.
 */
private val COLUMN_WEIGHTS = listOf(1.2f, 2f, 1f, 0.8f, 0.9f, 1.2f, 1.2f, 0.8f, 0.6f, 0.6f)

/** The row's cells that open the target's edit dialog and delete it. */
private const val EDIT_CELL_TEXT = "✎"
private const val DELETE_CELL_TEXT = "✕"

/** A row of table cells, each with its text and its share of the row's width. */
internal fun tableRow(context: Context, background: Int, cells: List<Pair<String, LinearLayout.LayoutParams>>): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        val density = context.resources.displayMetrics.density
        for ((text, params) in cells) {
            addView(TextView(context).apply {
                this.text = text
                textSize = 12f
                setTextColor(context.getColor(R.color.tab_label_selected))
                setBackgroundResource(background)
                // The padding is four density-independent pixels: at density 2.0 this is 8 px.
                val padding = (4 * density).toInt()
                setPadding(padding, padding, padding, padding)
                // This sets margins on the params passed in. weighted makes new params for each
                // cell, so no two cells share them. The margins are raw pixels, not scaled by
                // density.
                layoutParams = params.apply { setMargins(1, 1, 1, 1) }
            })
        }
    }

/** A cell's share of the row: [weight] of the width left over. */
private fun weighted(weight: Float) = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)

internal fun BelsaRenPlugin.showBulkTargets() {
    // At the limit the dialog is not opened at all.
    if (opTargets.size >= OP_TARGET_COUNT_LIMIT) {
        opToast(R.string.bc_bulk_limit_reached, OP_TARGET_COUNT_LIMIT)
        return
    }
    val activity = mapView?.context as? Activity ?: return
    val text = textContext() ?: return
    // The dialog is offered only the slots left. On submit, blank rows are dropped and each kept
    // row is labelled with its 1-based place among all rows, so filled rows 1 and 3 keep those
    // numbers. The lambda returns true only when something was passed on.
    BulkTargetDialog(
        activity, text, OP_TARGET_COUNT_LIMIT - opTargets.size,
        onSubmit = { rows ->
            val candidates = rows.withIndex().filter { it.value.isNotBlank() }
                .map { BulkTargetCandidate(text.getString(R.string.bc_bulk_row_label, it.index + 1), it.value.trim()) }
            if (candidates.isEmpty()) opToast(R.string.bc_bulk_nothing_to_add) else addBulkTargets(candidates, emptyList())
            candidates.isNotEmpty()
        },
        onRangeFinder = { showOpRangeFinder() },
        onImportCsv = {
            openTextDocument(BelsaRenPluginKt.IMPORT_OPEN_DOC_REQUEST_KEY) { result ->
                when (result) {
                    // A null result means the picker was cancelled.
                    null -> opToast(R.string.bc_bulk_import_cancelled)
                    is DocumentGateway.ReadResult.Failed -> opToast(R.string.bc_bulk_import_failed, result.reason)
                    is DocumentGateway.ReadResult.Loaded -> importBulkTargetsCsv(result.text)
                }
            }
        },
    ).show()
}

/** Adds the targets of a CSV file's text; lines that do not parse are listed with the rejected ones. */
private fun BelsaRenPlugin.importBulkTargetsCsv(csv: String) {
    val text = textContext() ?: return
    // A blank file is reported and never parsed.
    if (csv.isBlank()) {
        opToast(R.string.bc_bulk_import_empty)
        return
    }
    val parsed = TargetCsvParser.parse(csv)
    val candidates = parsed.rows.map {
        BulkTargetCandidate(text.getString(R.string.bc_bulk_line_number, it.lineNumber), it.mgrs, it.name, it.heightAglMeters)
    }
    addBulkTargets(candidates, parsed.malformed)
}

/**
 * Puts the [candidates] the OP can take on the map as its targets (not farther from the OP than
 * [BelsaRenPluginKt.OP_TARGET_MAX_RANGE_FROM_OP_METERS], up to [OP_TARGET_COUNT_LIMIT] targets)
 * and lists the rest, with the [malformed] CSV lines, and why each was not added. The markers keep
 * [source] in their meta values; [addedMessage] counts the targets added.
 */
internal fun BelsaRenPlugin.addBulkTargets(
    candidates: List<BulkTargetCandidate>,
    malformed: List<CsvMalformedLine>,
    source: String? = null,
    addedMessage: Int = R.string.bc_bulk_added,
) {
    val text = textContext() ?: return
    val op = opPoint()
    // Only the slots left under the limit are offered. Without an OP, every distance is null.
    val plan = BulkTargetPlan.build(
        candidates, OP_TARGET_COUNT_LIMIT - opTargets.size, BelsaRenPluginKt.OP_TARGET_MAX_RANGE_FROM_OP_METERS,
        resolve = { CoordinateFormatUtilities.convert(it, CoordinateFormat.MGRS) },
        distanceMeters = { point -> op?.let { GeoCalculations.distanceTo(it, point) } },
    )
    for (accepted in plan.accepted) {
        val candidate = accepted.candidate
        // The number is taken as each target is added. With 3 targets already on the OP, two
        // unnamed candidates get the numbers 4 and 5.
        val name = candidate.name.ifBlank { text.getString(R.string.bc_target_name_prefix) + (opTargets.size + 1) }
        val uid = BelsaRenPluginKt.PLUGIN_UID_PREFIX + "op-target-" + UUID.randomUUID()
        val marker = newTargetMarker(uid, name, accepted.point) ?: return
        source?.let { marker.setMetaString(BelsaRenPluginKt.META_SOURCE, it) }
        addOpTarget(OpTarget(
            uid, name, accepted.point, marker,
            heightAboveGroundMeters = candidate.heightAglMeters ?: BelsaRenPluginKt.OP_TARGET_HEIGHT_DEFAULT_AGL_METERS,
        ))
    }
    // Saving and redrawing happen once for the whole batch, and only when something was added.
    if (plan.accepted.isNotEmpty()) {
        persistOpState()
        refreshAllOpTargetsPresentation()
        opToast(addedMessage, plan.accepted.size)
    }
    // Malformed CSV lines are listed before the candidates the plan turned down.
    val rejected = malformed.map {
        rejectedLine(text.getString(R.string.bc_bulk_line_number, it.lineNumber), it.text, text.getString(R.string.bc_bulk_reject_malformed))
    } + plan.rejected.map { rejectedLine(it.candidate.label, it.candidate.mgrs, rejectReason(it)) }
    val activity = mapView?.context as? Activity ?: return
    if (rejected.isNotEmpty()) BulkTargetDialog.showRejected(activity, text, rejected)
    else if (plan.accepted.isEmpty()) opToast(R.string.bc_bulk_nothing_to_add)
}

/**
 * Returns empty without a text context.
 */
private fun BelsaRenPlugin.rejectedLine(label: String, line: String, reason: String): String =
    textContext()?.getString(R.string.bc_bulk_rejected_line, label, line.take(BelsaRenPluginKt.CSV_REJECTED_LINE_PREVIEW_CHARS), reason)
        .orEmpty()

/**
 * Returns empty without a text context. Every reason not listed here is shown as the count limit.
 */
private fun BelsaRenPlugin.rejectReason(rejected: BulkRejected): String {
    val text = textContext() ?: return ""
    return when (rejected.reason) {
        BulkRejectReason.BAD_MGRS -> text.getString(R.string.bc_bulk_reject_bad_mgrs)
        BulkRejectReason.NO_REFERENCE -> text.getString(R.string.bc_bulk_reject_no_reference)
        // A missing distance is shown as zero.
        BulkRejectReason.OUT_OF_RANGE -> text.getString(
            R.string.bc_bulk_reject_out_of_range,
            distanceText(rejected.distanceMeters ?: 0.0), distanceText(BelsaRenPluginKt.OP_TARGET_MAX_RANGE_FROM_OP_METERS),
        )
        else -> text.getString(R.string.bc_bulk_reject_limit, OP_TARGET_COUNT_LIMIT)
    }
}

/** A distance in the unit the settings choose, with its symbol. */
internal fun BelsaRenPlugin.distanceText(meters: Double): String {
    val unit = pluginSettings.unitFor(UnitQuantity.DISTANCE)
    return fmt(unit.fromModel(meters), 0) + " " + textContext()?.getString(unit.symbolResId).orEmpty()
}
