/*
 * Binds the targets section's manual target and WEZ buttons to ManualTargetDialog and supplies the
 * dialog's callbacks. A target picked by coordinates, map centre or rangefinder shot becomes one
 * target marker, and its distance and bearing from the reference point are written into the form's
 * distance and azimuth fields. The dialog's ballistic tab reads those fields back and solves the
 * shot against the current rifle and weather snapshot. It shows the result as text lines, with the
 * danger space last. Each step returns quietly when the map view, activity or text context is
 * missing.
 */
package com.belsaren.plugin

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import com.atakmap.android.maps.Marker
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.TrajectorySample
import com.belsaren.plugin.ballistic.tools.DangerSpace
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.ui.tabs.BallisticDetails
import com.belsaren.plugin.ui.target.ManualTargetDialog
import com.belsaren.plugin.vortex.VortexMeasurement

/**
 * Binds the targets section's manual target button, which opens [ManualTargetDialog], and the WEZ
 * button, which opens it on its WEZ tab (the dialog borrows the tools section's `wezBody`).
 */
internal fun BelsaRenPlugin.bindManualTargetSection(root: View) {
    // Looked up once and captured by both listeners, so the dialog's callbacks write to and read
    // from these same form views.
    val etDistance = root.findViewById<EditText>(R.id.etDistance)
    val etTargetAzimuth = root.findViewById<EditText>(R.id.etTargetAzimuth)
    val wezBody = root.findViewById<View>(R.id.wezBody)
    root.findViewById<View>(R.id.btnManualTarget).setOnClickListener {
        showManualTarget(ManualTargetDialog.Tab.COORDS, etDistance, etTargetAzimuth, wezBody)
    }
    root.findViewById<View>(R.id.btnWez).setOnClickListener {
        // The tools tab is refreshed first, since the WEZ tab shows the tools section's wezBody.
        toolsTab?.refresh()
        showManualTarget(ManualTargetDialog.Tab.WEZ, etDistance, etTargetAzimuth, wezBody)
    }
}

/**
 * Opens the dialog on tab; needs an Activity as the map's context. The reference, ballistic and
 * rangefinder lambdas run at use time, so they see the reference and form as they are then.
 */
private fun BelsaRenPlugin.showManualTarget(
    tab: ManualTargetDialog.Tab,
    etDistance: EditText,
    etTargetAzimuth: EditText,
    wezBody: View?,
) {
    val map = mapView ?: return
    val activity = map.context as? Activity ?: return
    val text = textContext() ?: return
    // onPoint passes source = null, so a typed or map-centre target carries no source meta value;
    // only the rangefinder path sets one.
    ManualTargetDialog(
        activity, text,
        reference = { referencePoint() },
        mapCenter = { map.centerPoint },
        parseMgrs = ::mgrsPoint,
        formatMgrs = { CoordinateFormatUtilities.formatToString(it, CoordinateFormat.MGRS) },
        onPoint = { setTarget(it.get(), etDistance, etTargetAzimuth, source = null) },
        onMessage = { opToast(it) },
        wezBody = { wezBody },
        ballistic = { ballisticState(text, etDistance, etTargetAzimuth) },
        rangeFinder = { onDone ->
            rangeFinderTab(activity, text, onDone) { setTargetFromMeasurement(it, etDistance, etTargetAzimuth) }
        },
        onClearTarget = { clearTarget() },
    ).show(tab)
}

/** The rangefinder's single shot, measured from the reference, becomes the target. */
private fun BelsaRenPlugin.setTargetFromMeasurement(measurement: VortexMeasurement, etDistance: EditText, etTargetAzimuth: EditText) {
    val reference = referencePoint() ?: return opToast(R.string.bc_manual_no_reference)
    // Projects from the reference along the measured azimuth by the measurement's horizontal
    // distance, not its line-of-sight distance.
    val point = GeoCalculations.pointAtDistance(reference, measurement.azimuthDegrees, measurement.horizontalMeters())
    setTarget(point, etDistance, etTargetAzimuth, BelsaRenPluginKt.SOURCE_RANGEFINDER)
}

/**
 * Puts the target marker at [point] and writes its distance and azimuth from the reference into
 * the form, in the form's units; a target farther than
 * [BelsaRenPluginKt.OP_TARGET_MAX_RANGE_FROM_OP_METERS] is refused. [source] is kept in the
 * marker's meta values.
 */
private fun BelsaRenPlugin.setTarget(point: GeoPoint, etDistance: EditText, etTargetAzimuth: EditText, source: String?) {
    val map = mapView ?: return
    val text = textContext() ?: return
    // Without a reference there is nothing to measure from: toast and stop before any marker is
    // touched.
    val reference = referencePoint() ?: return opToast(R.string.bc_manual_no_reference)
    val distance = GeoCalculations.distanceTo(reference, point)
    val limit = BelsaRenPluginKt.OP_TARGET_MAX_RANGE_FROM_OP_METERS
    // Strictly greater, so a target exactly at the limit is still accepted; a refused target
    // leaves the old marker and form fields as they were.
    if (distance > limit) {
        // In OP mode the reference is the OP, so the message names it.
        val message = if (opReferenceMode == OpReferenceMode.OP) R.string.bc_toast_target_far_from_op else R.string.bc_toast_target_too_far
        return opToast(message, distanceText(distance), distanceText(limit))
    }
    map.rootGroup.b(BelsaRenPluginKt.TARGET_TAB_MARKER_UID)?.removeFromGroup()
    // The new marker gets the target type, the localized title and the owner meta value; the
    // source meta is written only when source is not null.
    map.rootGroup.d(Marker(point, BelsaRenPluginKt.TARGET_TAB_MARKER_UID).apply {
        type = BelsaRenPluginKt.TARGET_MARKER_TYPE
        title = text.getString(R.string.fd_label_target)
        setMetaString(BelsaRenPluginKt.META_BELSAREN_OWNER, BelsaRenPluginKt.META_BELSAREN_OWNER_VALUE)
        source?.let { setMetaString(BelsaRenPluginKt.META_SOURCE, it) }
    })
    // Distance is converted to the form's display unit by shown; azimuth stays in degrees and only
    // goes through normalizeDegrees before formatting.
    etDistance.setText(fmt(shown(BallisticField.DISTANCE, distance), decimalsOf(BallisticField.DISTANCE)))
    etTargetAzimuth.setText(fmt(normalizeDegrees(GeoCalculations.bearingTo(reference, point)), decimalsOf(BallisticField.AZIMUTH)))
}

private fun BelsaRenPlugin.clearTarget() {
    // Toasts "cleared" even when no target marker was on the map.
    mapView?.rootGroup?.b(BelsaRenPluginKt.TARGET_TAB_MARKER_UID)?.removeFromGroup()
    opToast(R.string.bc_toast_target_cleared)
}

/**
 * The ballistic tab: details of the form's shot ([BallisticDetails]; zero crossings and sonic
 * transitions of the rifle as zeroed, out to the target) and the danger space at the tools' target
 * height.
 */
private fun BelsaRenPlugin.ballisticState(
    text: Context,
    etDistance: EditText,
    etTargetAzimuth: EditText,
): ManualTargetDialog.BallisticState {
    // Each early return picks a dialog state: NoProfile without a rifle and weather snapshot,
    // NoDistance when the form's distance is missing, zero or negative.
    val (rifle, weather) = buildRifleWeatherSnapshot?.invoke() ?: return ManualTargetDialog.BallisticState.NoProfile
    val distance = modelValue(BallisticField.DISTANCE, etDistance)?.takeIf { it > 0.0 }
        ?: return ManualTargetDialog.BallisticState.NoDistance
    // An azimuth that does not parse falls back to ShotParameters' default azimuth.
    val azimuth = PolaLiczbowe.parseDecimal(etTargetAzimuth.text?.toString()) ?: ShotParameters().targetAzimuthDegrees
    // A failed solve still returns Ready, with the "no data" text instead of the lines.
    val result = solveShot(ShotParameters(distance, targetAzimuthDegrees = azimuth, cantAngleDegrees = cantAngleDegrees), rifle, weather)
        ?: return ManualTargetDialog.BallisticState.Ready(text.getString(R.string.bc_ballistic_data_none))
    // A second profile shot at the rifle's zero distance, run out only to the target distance, so
    // zero and sonic points beyond the target are not listed.
    val zeroed = BallisticCalculator.trajectoryProfile(
        ShotParameters(rifle.zeroDistanceMeters, targetAzimuthDegrees = azimuth), rifle, towardAzimuth(weather, azimuth),
        maxRangeMeters = distance,
    )
    // The sonic thresholds scale the speed of sound at the snapshot's temperature.
    val crossings = ballisticCrossings(zeroed, BallisticCalculator.calculateSpeedOfSoundMps(weather.temperatureC))
    // The solver's results are imperial and are converted here, e.g. 10 in drop × 2.54 = 25.4 cm,
    // 2000 fps × 0.3048 = 609.6 m/s.
    val details = BallisticDetails(
        timeOfFlightSec = result.timeOfFlightSec,
        maxOrdnanceMeters = result.maxTrajectoryHeightFeet * METERS_PER_FOOT,
        maxOrdnanceDistanceMeters = result.maxHeightDistanceYards * METERS_PER_YARD,
        firstZeroMeters = crossings.zeroCrossings.getOrNull(0),
        secondZeroMeters = crossings.zeroCrossings.getOrNull(1),
        transsonicMeters = crossings.transsonicMeters,
        subsonicMeters = crossings.subsonicMeters,
        totalDropCm = result.dropInches * CM_PER_INCH,
        finalVelocityMps = result.retainedVelocityFps * METERS_PER_FOOT,
        finalEnergyJ = result.retainedEnergyFtLb * JOULES_PER_FOOT_POUND,
    )
    // Height in cm from the tools tab, or the torso preset without one; e.g. 50 cm becomes 0.5 m.
    val targetHeightMeters = (toolsTab?.currentTargetSize() ?: TargetPreset.TORSO.toTargetSize()).heightCm / 100.0
    val dangerSpace = computeDangerSpace(rifle, weather, distance, azimuth, targetHeightMeters)
    return ManualTargetDialog.BallisticState.Ready(ballisticLines(text, details, dangerSpace).joinToString("\n"))
}

/** Where the path crosses the line of sight, and where it falls below [BelsaRenPluginKt.TRANSSONIC_MACH] and Mach 1. */
private fun ballisticCrossings(samples: List<TrajectorySample>, speedOfSoundMps: Double): BallisticCrossings =
    BallisticCrossings(
        zeroCrossings = samples.zipWithNext().mapNotNull { (a, b) ->
            val from = a.heightAboveSightMeters
            val to = b.heightAboveSightMeters
            // A crossing is a sign change between neighbouring samples. A sample exactly at zero
            // counts only as the end of a pair, so it is not counted twice.
            if ((from < 0.0 && to >= 0.0) || (from > 0.0 && to <= 0.0)) {
                // Linear interpolation: a at 100 m, height −0.02 and b at 150 m, height +0.03 give
                // 100 + 50 × (−0.02)/(−0.05) = 120 m.
                a.distanceMeters + (b.distanceMeters - a.distanceMeters) * from / (from - to)
            } else {
                // Pairs without a sign change are dropped by mapNotNull.
                null
            }
        },
        transsonicMeters = samples.firstOrNull { it.velocityMps < BelsaRenPluginKt.TRANSSONIC_MACH * speedOfSoundMps }?.distanceMeters,
        subsonicMeters = samples.firstOrNull { it.velocityMps < BelsaRenPluginKt.SUBSONIC_MACH * speedOfSoundMps }?.distanceMeters,
    )

/**
 * listOfNotNull leaves out the zero and sonic lines that have no value; the danger space line
 * takes one of three forms.
 */
private fun BelsaRenPlugin.ballisticLines(text: Context, details: BallisticDetails, dangerSpace: DangerSpace.Result): List<String> =
    listOfNotNull(
        text.getString(R.string.bc_ballistic_line_tof, fmt(details.timeOfFlightSec, 2)),
        text.getString(R.string.bc_ballistic_line_max_ordinance,
            quantityText(details.maxOrdnanceMeters, UnitQuantity.TARGET_HEIGHT), distanceText(details.maxOrdnanceDistanceMeters)),
        details.firstZeroMeters?.let { text.getString(R.string.bc_ballistic_line_first_zero, distanceText(it)) },
        details.secondZeroMeters?.let { text.getString(R.string.bc_ballistic_line_second_zero, distanceText(it)) },
        details.transsonicMeters?.let { text.getString(R.string.bc_ballistic_line_transsonic, distanceText(it)) },
        details.subsonicMeters?.let { text.getString(R.string.bc_ballistic_line_subsonic, distanceText(it)) },
        text.getString(R.string.bc_ballistic_line_total_drop, quantityText(details.totalDropCm / 100.0, UnitQuantity.TARGET_HEIGHT)),
        text.getString(R.string.bc_ballistic_line_final_velocity, quantityText(details.finalVelocityMps, UnitQuantity.VELOCITY)),
        text.getString(R.string.bc_ballistic_line_final_energy, fmt(details.finalEnergyJ, 0)),
        when (dangerSpace) {
            is DangerSpace.Result.Bounded -> text.getString(R.string.bc_ballistic_line_danger_space,
                distanceText(dangerSpace.nearMeters), distanceText(dangerSpace.farMeters), distanceText(dangerSpace.lengthMeters))
            is DangerSpace.Result.Unbounded -> text.getString(R.string.bc_ballistic_line_danger_space_open,
                distanceText(dangerSpace.nearMeters), distanceText(dangerSpace.integratedToMeters))
            // No danger space at all still gets its own line.
            DangerSpace.Result.None -> text.getString(R.string.bc_ballistic_line_danger_space_none)
        },
    )

/** A model-unit value in the unit the settings choose for [quantity], with its decimals and symbol. */
private fun BelsaRenPlugin.quantityText(model: Double, quantity: UnitQuantity): String {
    val unit = pluginSettings.unitFor(quantity)
    // The symbol comes from textContext; without one the number is shown followed by a bare space.
    return fmt(unit.fromModel(model), unit.decimals) + " " + textContext()?.getString(unit.symbolResId).orEmpty()
}

/**
 * Factors for the solver's imperial output; feet per second to m/s uses this same factor.
 */
private const val METERS_PER_FOOT = 0.3048
private const val METERS_PER_YARD = 0.9144
private const val CM_PER_INCH = 2.54
private const val JOULES_PER_FOOT_POUND = 1.3558179483314004
