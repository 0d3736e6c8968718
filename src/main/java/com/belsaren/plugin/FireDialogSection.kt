package com.belsaren.plugin

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.journal.ShotLogFileStorage
import com.belsaren.plugin.journal.ShotLogStore
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.ui.firedialog.FireDialog
import com.belsaren.plugin.ui.firedialog.FireDialogTarget
import com.belsaren.plugin.ui.journal.ShotLogDialog
import com.belsaren.plugin.ui.journal.ShotLogEntryView

/**
 * Binds the fire dialog's buttons (targets section: the form's own target; OP section: the targets
 * that [BelsaRenPlugin.fireDialogOpTargets] gives) and the shot log's button (tools section).
 */
internal fun BelsaRenPlugin.bindFireDialogSection(root: View) {
    val etDistance = root.findViewById<EditText>(R.id.etDistance)
    val etTargetAzimuth = root.findViewById<EditText>(R.id.etTargetAzimuth)
    // The list is built each time the dialog asks for it, and it is empty while the form has no
    // distance.
    root.findViewById<View>(R.id.btnFireDialogTarget).setOnClickListener {
        showFireDialog { listOfNotNull(sectionFireDialogTarget(etDistance, etTargetAzimuth)) }
    }
    root.findViewById<View>(R.id.btnFireDialogOp).setOnClickListener {
        // Empty while the OP section has not set the provider.
        showFireDialog { fireDialogOpTargets?.invoke().orEmpty() }
    }
    root.findViewById<View>(R.id.btnShotLog).setOnClickListener { showShotLog() }
}

/** The shot log in the plug-in's files. */
internal fun BelsaRenPlugin.shotLogStore(): ShotLogStore? =
    textContext()?.let { ShotLogStore(ShotLogFileStorage(ShotLogFileStorage.defaultFile(it.filesDir))) }

private fun BelsaRenPlugin.showFireDialog(targets: () -> List<FireDialogTarget>) {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    val store = shotLogStore() ?: return
    // The close callback clears openFireDialog, so later WEZ or solution refreshes never reach a
    // closed dialog.
    FireDialog(activity, context, pluginSettings, targets, store, ::fireDialogLogEntry) { openFireDialog = null }
        .also { it.show(); openFireDialog = it }
}

private fun BelsaRenPlugin.showShotLog() {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    val store = shotLogStore() ?: return
    val settings = pluginSettings
    ShotLogDialog(activity, context, settings, store, { ShotLogEntryView(activity, context, settings, it).show() }, {}).show()
}

/**
 * The targets section's target: the form's distance and azimuth from the own position, its
 * solution with the form's cant, and the WEZ and target size of the tools; null without a distance.
 */
private fun BelsaRenPlugin.sectionFireDialogTarget(etDistance: EditText, etTargetAzimuth: EditText): FireDialogTarget? {
    val context = textContext() ?: return null
    // The distance is read in model units; without one there is no target at all.
    val distance = modelValue(BallisticField.DISTANCE, etDistance) ?: return null
    val defShot = ShotParameters()
    // An unreadable azimuth falls back to the default shot's azimuth.
    val azimuth = PolaLiczbowe.parseDecimal(etTargetAzimuth.text?.toString()) ?: defShot.targetAzimuthDegrees
    // Without a complete rifle and weather form the target is still offered, only with no
    // solution.
    val solution = buildRifleWeatherSnapshot?.invoke()?.let { (rifle, weather) ->
        solveShot(defShot.copy(distanceMeters = distance, targetAzimuthDegrees = azimuth, cantAngleDegrees = cantAngleDegrees), rifle, weather)
    }
    // With no valid own position, the MGRS texts stay empty and no altitude is logged.
    val self = mapView?.selfMarker?.point?.takeIf { it.isValid }
    return FireDialogTarget(
        id = SECTION_TARGET_ID,
        name = context.getString(R.string.fd_label_target),
        mgrs = self?.let { mgrs(GeoCalculations.pointAtDistance(it, azimuth, distance)) }.orEmpty(),
        distanceMeters = distance,
        azimuthDegrees = azimuth,
        // The form's shot is level: the target stands on the shooter's ground.
        heightAboveGroundMeters = 0.0,
        size = toolsTab?.currentTargetSize() ?: TargetPreset.TORSO.toTargetSize(),
        solution = solution?.let { MilSolution(it.dropMil, it.windMil) },
        wezPercent = toolsTab?.currentWezPercent(),
        shooter = ShotLogEntry.Shooter(
            self?.let(::mgrs).orEmpty(), self?.altitude?.takeIf(GeoPoint::isAltitudeValid), fromOp = false,
        ),
    )
}

private fun mgrs(point: GeoPoint): String = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

/**
 * The logged shot of [target] with the [correction] (in mil) on its solution: the active profile's
 * rifle and the form's conditions; null without a solution or a complete rifle and weather form.
 */
internal fun BelsaRenPlugin.fireDialogLogEntry(target: FireDialogTarget, correction: MilSolution): ShotLogEntry? {
    // Without a solution there is nothing to log, so the dialog gets null.
    val solution = target.solution ?: return null
    val (rifle, weather) = buildRifleWeatherSnapshot?.invoke() ?: return null
    val prefs = sharedPrefs() ?: return null
    // The profile name is empty while no profile is selected.
    val profileName = prefs.getString(ProfileRepository.KEY_SELECTED_PROFILE, null)
        ?.let(ProfileRepository(PrefsSettingsStorage(prefs))::displayName).orEmpty()
    return ShotLogEntry(
        timestampMs = System.currentTimeMillis(),
        target = ShotLogEntry.Target(
            target.name, target.mgrs, target.distanceMeters, target.azimuthDegrees, target.heightAboveGroundMeters,
            target.size.widthCm, target.size.heightCm, target.uid,
        ),
        shooter = target.shooter,
        rifle = ShotLogEntry.Rifle(
            profileName, rifle.zeroDistanceMeters, rifle.scopeHeightMm, rifle.muzzleVelocityMps, rifle.bulletWeightGrains,
            rifle.ballisticCoefficient, rifle.dragModel, rifle.twistRateInches, rifle.twistDirection,
        ),
        conditions = ShotLogEntry.Conditions(
            weather.windSpeedMps, weather.windDirectionDegrees, weather.temperatureC, weather.pressureHpa,
            weather.humidityPercent, weather.latitudeDegrees, ShotLogEntry.Conditions.Source.MANUAL, null,
        ),
        holds = ShotLogEntry.Holds(solution.elevationMil, solution.windageMil, correction.elevationMil, correction.windageMil),
        wezPercent = target.wezPercent,
    )
}

/** Id of the targets section's target in the fire dialog. */
private const val SECTION_TARGET_ID = "belsaren-targets-section"
