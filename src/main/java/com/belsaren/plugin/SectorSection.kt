package com.belsaren.plugin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.CheckBox
import com.atakmap.android.ipc.AtakBroadcast
import com.atakmap.android.maps.MapView
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.atakmap.coremap.maps.coords.GeoPointMetaData
import com.belsaren.plugin.rangecard.SectorGeometry
import com.belsaren.plugin.sector.ObservationSector
import com.belsaren.plugin.sector.SectorOverlay
import com.belsaren.plugin.sector.ui.SectorDialog
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/** The observation sector as last applied, null while none is set. */
internal var BelsaRenPlugin.observationSector: ObservationSector?
    get() {
        val prefs = sharedPrefs() ?: return null
        // Only the axis key marks a sector as set. The other keys fall back to the default
        // sector's values.
        if (!prefs.contains(PREF_SECTOR_AXIS)) return null
        return ObservationSector(
            prefs.getInt(PREF_SECTOR_AXIS, DEFAULT_SECTOR.axisAzimuthDegrees),
            prefs.getInt(PREF_SECTOR_WIDTH, DEFAULT_SECTOR.widthDegrees),
            prefs.getInt(PREF_SECTOR_RANGE, DEFAULT_SECTOR.rangeMeters),
            prefs.getBoolean(PREF_SECTOR_EDGE_LABELS, DEFAULT_SECTOR.showEdgeLabels),
        )
    }
    set(sector) {
        // Without preferences the change is not kept.
        val editor = sharedPrefs()?.edit() ?: return
        if (sector == null) {
            // All four keys are removed, so the getter returns null afterwards.
            editor.remove(PREF_SECTOR_AXIS).remove(PREF_SECTOR_WIDTH).remove(PREF_SECTOR_RANGE).remove(PREF_SECTOR_EDGE_LABELS)
        } else {
            editor.putInt(PREF_SECTOR_AXIS, sector.axisAzimuthDegrees)
                .putInt(PREF_SECTOR_WIDTH, sector.widthDegrees)
                .putInt(PREF_SECTOR_RANGE, sector.rangeMeters)
                .putBoolean(PREF_SECTOR_EDGE_LABELS, sector.showEdgeLabels)
        }
        // apply() writes to disk in the background. Reads from the same preferences see the new
        // values at once.
        editor.apply()
    }

private var BelsaRenPlugin.sectorVisible: Boolean
    get() = sharedPrefs()?.getBoolean(PREF_SECTOR_VISIBLE, false) ?: false
    set(visible) {
        sharedPrefs()?.edit()?.putBoolean(PREF_SECTOR_VISIBLE, visible)?.apply()
        // Keeps the OP section's check box in step when the flag changes from code, for example on
        // removal or when the OP is lost.
        opSection?.findViewById<CheckBox>(R.id.cbSectorVisible)?.isChecked = visible
    }

/** Binds the sector's button (its dialog) and the check box that shows it on the map. */
internal fun BelsaRenPlugin.bindSectorSection(root: View) {
    val visible = root.findViewById<CheckBox>(R.id.cbSectorVisible)
    visible.isChecked = sectorVisible
    visible.setOnClickListener {
        sectorVisible = visible.isChecked
        // Unchecking only clears the overlay; the sector itself stays stored.
        if (visible.isChecked) drawSector() else mapView?.let { SectorOverlay(it).clear() }
    }
    root.findViewById<View>(R.id.btnSector).setOnClickListener { showSectorDialog() }
}

/** Draws the sector again at start when it was shown. */
internal fun BelsaRenPlugin.restoreSectorOverlay() {
    if (sectorVisible) drawSector()
}

/** Draws the shown sector again around the moved OP; takes it off the map when the OP is gone. */
internal fun BelsaRenPlugin.followOpWithSector() {
    // Does nothing while hidden. If the draw fails (no map, no OP or no sector), the sector is
    // marked hidden and its overlay cleared.
    if (!sectorVisible || drawSector()) return
    sectorVisible = false
    mapView?.let { SectorOverlay(it).clear() }
}

/** Ends a pick of the sector's axis that is still waiting for its map click. */
internal fun BelsaRenPlugin.stopSectorPick() {
    // This can run when no pick is waiting. Each part is removed only if it is present.
    sectorPickListener?.let { mapView?.removeOnMapClickListener(it) }
    sectorPickListener = null
    sectorPickReceiver?.let { AtakBroadcast.a().unregisterReceiver(it) }
    sectorPickReceiver = null
}

private fun BelsaRenPlugin.showSectorDialog() {
    val activity = mapView?.context as? Activity ?: return
    val text = textContext() ?: return
    val stored = observationSector
    val op = opPoint()
    // warnNotCovered needs both a stored sector and an OP. It is set when any OP target lies
    // outside the sector.
    SectorDialog(
        activity, text, stored ?: DEFAULT_SECTOR,
        sectorExists = stored != null,
        canFitToTargets = op != null,
        warnNotCovered = stored != null && op != null && opTargets.any { !stored.covers(op, it.point) },
        onApply = { sector ->
            applySector(sector)
            opToast(R.string.bc_sector_toast_applied)
        },
        onPickOnMap = ::pickSectorAxis,
        onFitToTargets = ::fitSectorToTargets,
        onRemove = ::removeSector,
    ).show()
}

/** Keeps [sector], shows it and draws it around the OP; says so when there is no OP to draw around. */
private fun BelsaRenPlugin.applySector(sector: ObservationSector) {
    observationSector = sector
    sectorVisible = true
    // The sector stays stored and marked shown even when there is no OP to draw it around.
    if (!drawSector()) opToast(R.string.bc_toast_op_missing)
}

/** False while there is no map, no OP or no sector. */
private fun BelsaRenPlugin.drawSector(): Boolean {
    val map = mapView ?: return false
    val op = opPoint() ?: return false
    val sector = observationSector ?: return false
    SectorOverlay(map, textContext()).show(op, sector)
    return true
}

/**
 * A point exactly at the range, or exactly half the width off the axis, counts as covered.
 */
private fun ObservationSector.covers(op: GeoPoint, point: GeoPoint): Boolean =
    GeoCalculations.distanceTo(op, point) <= rangeMeters &&
        abs(SectorGeometry.normalizedDelta(GeoCalculations.bearingTo(op, point), axisAzimuthDegrees.toDouble())) <= widthDegrees / 2.0

/**
 * Waits for a map click; the click is announced with [BelsaRenPluginKt.SECTOR_PICK_ACTION] and its
 * point becomes the axis of [sector] (the azimuth from the OP).
 */
private fun BelsaRenPlugin.pickSectorAxis(sector: ObservationSector) {
    val map = mapView ?: return
    // The OP is checked before waiting for the click, and again when the click arrives, since it
    // may have gone in between.
    if (opPoint() == null) {
        opToast(R.string.bc_toast_op_missing)
        return
    }
    // Any earlier pick is dropped first, so only one listener and one receiver wait at a time.
    stopSectorPick()
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // The first click ends the pick before the sector is applied.
            stopSectorPick()
            val op = opPoint() ?: return
            // A missing extra reads as NaN.
            val picked = GeoPoint(intent.getDoubleExtra(EXTRA_LATITUDE, Double.NaN), intent.getDoubleExtra(EXTRA_LONGITUDE, Double.NaN))
            // Only the axis changes. Width, range and edge labels come from the sector the dialog
            // passed in.
            applySector(sector.copy(axisAzimuthDegrees = wholeDegrees(GeoCalculations.bearingTo(op, picked))))
            opToast(R.string.bc_sector_toast_applied)
        }
    }
    val listener = object : MapView.OnMapClickListener {
        override fun onMapClick(point: GeoPointMetaData) {
            // The listener removes itself at once, so a second click before the broadcast arrives
            // is not handled.
            map.removeOnMapClickListener(this)
            sectorPickListener = null
            AtakBroadcast.a().a(
                Intent(BelsaRenPluginKt.SECTOR_PICK_ACTION)
                    .putExtra(EXTRA_LATITUDE, point.get().latitude)
                    .putExtra(EXTRA_LONGITUDE, point.get().longitude),
            )
        }
    }
    // The receiver is registered before the listener is added, so the click's broadcast always has
    // a receiver.
    AtakBroadcast.a().registerReceiver(receiver, IntentFilter(BelsaRenPluginKt.SECTOR_PICK_ACTION))
    sectorPickReceiver = receiver
    map.addOnMapClickListener(listener)
    sectorPickListener = listener
    opToast(R.string.bc_sector_toast_pick_prompt)
}

/**
 * Turns the sector toward the OP targets: the axis halves the narrowest arc holding them all, the
 * width just covers them and the range reaches the farthest, rounded up to the next range line
 * and kept within the sector's limits.
 */
private fun BelsaRenPlugin.fitSectorToTargets() {
    val op = opPoint() ?: return
    if (opTargets.isEmpty()) {
        opToast(R.string.bc_sector_toast_no_targets)
        return
    }
    // Azimuths are normalized before sorting, so the gap search runs over one 0–360 circle.
    val azimuths = opTargets.map { normalizeDegrees(GeoCalculations.bearingTo(op, it.point)) }.sorted()
    // The widest gap between neighbouring azimuths (round the circle) is what the sector leaves out.
    var start = azimuths.first()
    // This is the wrap-around gap. For example, azimuths 10 and 350 give a wrap gap of 20 starting
    // at 10, but the gap between them is 340 and starts at 350. The axis is then 350 + (360 − 340)
    // / 2 = 360, which becomes 0, and the width is 20. A single target gives a gap of 360, so the
    // axis is its own azimuth.
    var gap = azimuths.first() + 360.0 - azimuths.last()
    for (i in 1 until azimuths.size) {
        if (azimuths[i] - azimuths[i - 1] > gap) {
            gap = azimuths[i] - azimuths[i - 1]
            start = azimuths[i]
        }
    }
    val axis = wholeDegrees(start + (360.0 - gap) / 2)
    val halfWidth = azimuths.maxOf { abs(SectorGeometry.normalizedDelta(it, axis.toDouble())) }
    // Rounded up and then held within the sector's allowed widths, so a single target still gets
    // the minimum width.
    val width = ceil(2 * halfWidth).toInt().coerceIn(ObservationSector.WIDTH_DEGREES)
    val step = BelsaRenPluginKt.SECTOR_RANGE_LINES_METERS
    // The range is rounded up to the next range line: with 100 m lines, a farthest target at 1234
    // m needs 1300.
    val needed = (ceil(opTargets.maxOf { GeoCalculations.distanceTo(op, it.point) } / step) * step).roundToInt()
    val range = needed.coerceIn(ObservationSector.RANGE_METERS)
    // The current sector's edge-label choice is kept.
    applySector(ObservationSector(axis, width, range, (observationSector ?: DEFAULT_SECTOR).showEdgeLabels))
    // The toast tells when the range was cut back to the sector's limit, so that the farthest
    // targets may be outside.
    if (range != needed) opToast(R.string.bc_sector_toast_range_clamped, range) else opToast(R.string.bc_sector_toast_applied)
}

private fun BelsaRenPlugin.removeSector() {
    observationSector = null
    sectorVisible = false
    mapView?.let { SectorOverlay(it).clear() }
    opToast(R.string.bc_sector_toast_removed)
}

/** An azimuth in whole degrees, 0 to 359. */
private fun wholeDegrees(azimuth: Double): Int = Math.floorMod(azimuth.roundToInt(), 360)

/** The sector the dialog offers while none is set. */
private val DEFAULT_SECTOR = ObservationSector(axisAzimuthDegrees = 0, widthDegrees = 90, rangeMeters = 1000, showEdgeLabels = true)

/** Where the sector is kept (dotted names, as the range card's). */
private const val PREF_SECTOR_AXIS = "belsaren.sector.axis"
private const val PREF_SECTOR_WIDTH = "belsaren.sector.width"
private const val PREF_SECTOR_RANGE = "belsaren.sector.range"
private const val PREF_SECTOR_EDGE_LABELS = "belsaren.sector.edgeLabels"
/**
 * Kept apart from the sector's keys, so hiding a sector keeps its settings.
 */
private const val PREF_SECTOR_VISIBLE = "belsaren.sector.visible"

/** The clicked point in a [BelsaRenPluginKt.SECTOR_PICK_ACTION] broadcast. */
private const val EXTRA_LATITUDE = "latitude"
private const val EXTRA_LONGITUDE = "longitude"
