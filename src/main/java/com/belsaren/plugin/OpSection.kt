package com.belsaren.plugin

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.Marker
import com.atakmap.android.maps.ar
import com.atakmap.android.maps.ay
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.atakmap.coremap.maps.coords.GeoPointMetaData
import com.belsaren.plugin.op.OpSessionController
import com.belsaren.plugin.target.MgrsSyntax
import com.belsaren.plugin.ui.op.OpPlacementDialog
import kotlin.jvm.internal.Ref

/** Where the targets' distances, azimuths and solutions are taken from; SELF until chosen. */
internal var BelsaRenPlugin.opReferenceMode: OpReferenceMode
    get() = OpReferenceMode.getEntries().firstOrNull {
        // A missing or unknown stored name falls back to SELF.
        it.name == sharedPrefs()?.getString(BelsaRenPluginKt.PREF_OP_REFERENCE_MODE, null)
    } ?: OpReferenceMode.SELF
    set(mode) {
        sharedPrefs()?.edit()?.putString(BelsaRenPluginKt.PREF_OP_REFERENCE_MODE, mode.name)?.apply()
    }

/** The shooter's height over the OP's ground, as etOpHeight holds it (model units: metres). */
internal val BelsaRenPlugin.opHeightOffsetMeters: Double
    get() = PolaLiczbowe.parseDecimal(sharedPrefs()?.getString(BelsaRenPluginKt.PREF_OP_HEIGHT_OFFSET, null))
        ?: BelsaRenPluginKt.OP_HEIGHT_OFFSET_DEFAULT_METERS

/**
 * Binds the OP section: the reference mode, placing and removing the OP, adding targets and
 * exporting them as CSV. The OP height field is one of the [BallisticField]s; the table is drawn by
 * [renderOpTargetsTable].
 */
internal fun BelsaRenPlugin.bindOpSection(root: View) {
    opSection = root.findViewById(R.id.bcSectionOp)
    fireDialogOpTargets = ::fireDialogTargets
    watchTargets = ::watchSolutions
    val referenceMode = root.findViewById<RadioGroup>(R.id.rgOpReferenceMode)
    // The radio button is checked before the listener is attached, so restoring the saved mode
    // neither rewrites it nor recomputes the targets.
    referenceMode.check(if (opReferenceMode == OpReferenceMode.OP) R.id.rbOpReferenceOp else R.id.rbOpReferenceSelf)
    referenceMode.setOnCheckedChangeListener { _, checkedId ->
        opReferenceMode = if (checkedId == R.id.rbOpReferenceOp) OpReferenceMode.OP else OpReferenceMode.SELF
        refreshAllOpTargetsPresentation()
    }
    root.findViewById<View>(R.id.btnPlaceOp).setOnClickListener { showOpPlacement() }
    root.findViewById<View>(R.id.btnRemoveOp).setOnClickListener { confirmRemoveOp() }
    root.findViewById<View>(R.id.btnAddTargets).setOnClickListener { showBulkTargets() }
    root.findViewById<View>(R.id.btnExportOpCsv).setOnClickListener { exportOpCsv() }
    showOpCoordinates()
    renderOpTargetsTable()
}

/** A short message over the map. */
internal fun BelsaRenPlugin.opToast(resId: Int, vararg args: Any) {
    val text = textContext() ?: return
    Toast.makeText(mapView?.context, text.getString(resId, *args), Toast.LENGTH_SHORT).show()
}

/** The point that MGRS text names, or null when the text is no MGRS. */
internal fun mgrsPoint(text: String): GeoPoint? =
    MgrsSyntax.normalize(text)?.let { CoordinateFormatUtilities.convert(it, CoordinateFormat.MGRS) }

private fun BelsaRenPlugin.showOpPlacement() {
    val map = mapView ?: return
    val activity = map.context as? Activity ?: return
    val text = textContext() ?: return
    OpPlacementDialog(
        activity, text,
        onMapCenter = { placeOp(map.centerPoint.get()) },
        onCoordinates = { typed ->
            val point = mgrsPoint(typed)
            if (point == null) opToast(R.string.bc_op_place_bad_coords) else placeOp(point)
            point != null
        },
        onPickOnMap = { pickOpOnMap(map) },
    ).show()
}

/** Places the OP at the next point clicked on the map. */
private fun BelsaRenPlugin.pickOpOnMap(map: MapView) {
    // Any pick still waiting is dropped, so only one map click listener places the OP.
    opMapPickListener?.let(map::removeOnMapClickListener)
    val listener = object : MapView.OnMapClickListener {
        override fun onMapClick(point: GeoPointMetaData) {
            // The listener removes itself on the first click, so a single click places the OP.
            map.removeOnMapClickListener(this)
            opMapPickListener = null
            placeOp(point.get())
        }
    }
    opMapPickListener = listener
    map.addOnMapClickListener(listener)
    opToast(R.string.bc_op_place_map_prompt)
}

/** Puts the OP marker at [point] (moving it when it is already there), then explains the OP once. */
internal fun BelsaRenPlugin.placeOp(point: GeoPoint) {
    // An existing OP marker is moved rather than a second one added. Without a map nothing is
    // placed and no explanation shows.
    val marker = opMarker() ?: newOpMarker(point) ?: return
    // The OP listener saves the state and refreshes the section.
    marker.point = point
    showOpInfoOnce()
}

private fun BelsaRenPlugin.newOpMarker(point: GeoPoint): ay? {
    val map = mapView ?: return null
    val marker = Marker(point, BelsaRenPluginKt.OP_MARKER_UID).apply {
        type = BelsaRenPluginKt.OP_MARKER_TYPE
        title = BelsaRenPluginKt.OP_MARKER_TITLE
        setMetaString(BelsaRenPluginKt.META_BELSAREN_OWNER, BelsaRenPluginKt.META_BELSAREN_OWNER_VALUE)
    }
    map.rootGroup.d(marker)
    // Watching the marker makes later moves, by dragging or by placing, save the state and refresh
    // the section.
    watchOp(marker)
    return marker
}

private fun BelsaRenPlugin.watchOp(marker: ay) {
    val listener = ay.a { opChanged() }
    marker.addOnPointChangedListener(listener)
    // It is registered under the OP key so removeOp can detach it by that key.
    pointListeners?.register(BelsaRenPluginKt.POINT_LISTENER_KEY_OP, marker, listener)
}

private fun BelsaRenPlugin.opChanged() {
    // The state is saved before the views and targets are refreshed.
    persistOpState()
    showOpCoordinates()
    showOpWind()
    followOpWithRangeCard()
    followOpWithSector()
    refreshAllOpTargetsPresentation()
}

private fun BelsaRenPlugin.showOpInfoOnce() {
    val prefs = sharedPrefs() ?: return
    // The explanation shows on every placing until it has been dismissed once; the flag is written
    // on dismissal.
    if (prefs.getBoolean(PREF_OP_INFO_ACKNOWLEDGED, false)) return
    val activity = mapView?.context ?: return
    val text = textContext() ?: return
    val acknowledged = Ref.BooleanRef()
    AlertDialog.Builder(activity)
        .setTitle(text.getString(R.string.bc_op_info_title))
        .setMessage(text.getString(R.string.bc_op_hint_place_op))
        .setPositiveButton(text.getString(R.string.bc_op_info_ok), DismissClickListener)
        .setOnDismissListener(OpInfoDismissListener(acknowledged) {
            prefs.edit().putBoolean(PREF_OP_INFO_ACKNOWLEDGED, true).apply()
        })
        .show()
}

private fun BelsaRenPlugin.confirmRemoveOp() {
    if (opMarker() == null) {
        opToast(R.string.bc_toast_op_missing)
        return
    }
    val activity = mapView?.context ?: return
    val text = textContext() ?: return
    AlertDialog.Builder(activity)
        .setTitle(text.getString(R.string.bc_op_remove_title))
        .setMessage(text.getString(R.string.bc_op_remove_confirm))
        .setPositiveButton(text.getString(R.string.bc_action_remove_op), ConfirmClickListener { removeOp() })
        .setNegativeButton(text.getString(R.string.bc_action_cancel), DismissClickListener)
        .show()
}

private fun BelsaRenPlugin.removeOp() {
    val marker = opMarker() ?: return
    // The listener is detached before the marker leaves the map. opChanged is then called
    // directly, which saves the state without an OP and refreshes everything.
    pointListeners?.detachOne(BelsaRenPluginKt.POINT_LISTENER_KEY_OP)
    marker.removeFromGroup()
    opChanged()
}

private fun BelsaRenPlugin.showOpCoordinates() {
    val view = opSection?.findViewById<TextView>(R.id.tvOpCoordinates) ?: return
    val text = view.context
    // With no OP the "missing" text is shown.
    view.text = opPoint()?.let { text.getString(R.string.bc_op_coordinates, CoordinateFormatUtilities.formatToString(it, CoordinateFormat.MGRS)) }
        ?: text.getString(R.string.bc_op_coordinates_missing)
}

/** Recomputes all OP targets when the own position has moved more than the threshold (from self only). */
private fun BelsaRenPlugin.watchSelf() {
    val self = mapView?.selfMarker ?: return
    val listener = ay.a { item ->
        val point = item.point?.takeIf { it.isValid } ?: return@a
        val last = lastSelfRecalcPoint
        // The first valid fix always recalculates. The last point moves only when a recalculation
        // runs, so slow drift adds up until it passes the threshold.
        if (last != null && GeoCalculations.distanceTo(last, point) <= BelsaRenPluginKt.SELF_RECALC_DISTANCE_THRESHOLD_METERS) return@a
        lastSelfRecalcPoint = point
        refreshAllOpTargetsPresentation()
    }
    self.addOnPointChangedListener(listener)
    pointListeners?.register(BelsaRenPluginKt.POINT_LISTENER_KEY_SELF, self, listener)
}

/** Saves the OP and its targets, so the next start restores them. */
internal fun BelsaRenPlugin.persistOpState() {
    val prefs = sharedPrefs() ?: return
    // op is null when there is no OP, and that is saved too.
    val op = opPoint()?.let { OpSessionController.PersistedOp(it.latitude, it.longitude, knownAltitude(it)) }
    val targets = opTargets.map {
        OpSessionController.PersistedTarget(
            it.uid, it.name, it.point.latitude, it.point.longitude, knownAltitude(it.point), it.heightAboveGroundMeters,
            it.note, it.tags, it.wez,
        )
    }
    prefs.edit()
        .putString(BelsaRenPluginKt.PREF_OP_STATE_JSON, OpSessionController.encodeOp(op))
        .putString(BelsaRenPluginKt.PREF_OP_TARGETS_JSON, OpSessionController.encodeTargets(targets))
        .apply()
}

/**
 * An invalid altitude is saved as null.
 */
private fun knownAltitude(point: GeoPoint): Double? = point.altitude.takeIf { GeoPoint.isAltitudeValid(it) }

/** The stored point; its altitude is used only when valid. */
internal fun OpSessionController.PersistedTarget.toGeoPoint(): GeoPoint = geoPoint(latitude, longitude, altitude)

/**
 * A null or invalid altitude gives a point with no altitude.
 */
private fun geoPoint(latitude: Double, longitude: Double, altitude: Double?): GeoPoint = altitude
    ?.takeIf { GeoPoint.isAltitudeValid(it) }
    ?.let { GeoPoint(latitude, longitude, it) }
    ?: GeoPoint(latitude, longitude)

/**
 * Restores the saved OP and targets at start. Markers still on the map from the last run are
 * taken back (where they are now); missing ones are made again at the saved points.
 */
internal fun BelsaRenPlugin.restoreOpSession() {
    val prefs = sharedPrefs() ?: return
    val map = mapView ?: return
    // The own position is watched even when nothing was saved.
    watchSelf()
    OpSessionController.decodeOp(prefs.getString(BelsaRenPluginKt.PREF_OP_STATE_JSON, null))?.let { op ->
        opMarker()?.let { watchOp(it) } ?: newOpMarker(geoPoint(op.latitude, op.longitude, op.altitude))
    }
    val stored = OpSessionController.decodeTargets(
        prefs.getString(BelsaRenPluginKt.PREF_OP_TARGETS_JSON, null), BelsaRenPluginKt.OP_TARGET_HEIGHT_DEFAULT_AGL_METERS,
    )
    for (target in stored) {
        // A marker left under the same UID is taken back only when it carries this plugin's OP
        // target flag and owner. Otherwise a new marker is made.
        val left = (map.rootGroup.b(target.uid) as? ar)?.takeIf {
            OpTargetRecovery.isOwnedTarget(
                it.getMetaBoolean(BelsaRenPluginKt.META_BELSAREN_OP_TARGET, false),
                it.getMetaString(BelsaRenPluginKt.META_BELSAREN_OWNER, ""),
            )
        }
        // A target whose marker cannot be made is skipped and not restored.
        val marker = left ?: newTargetMarker(target.uid, target.name, target.toGeoPoint()) ?: continue
        // The marker's current point is used, so a leftover marker keeps where it was moved to.
        addOpTarget(OpTarget(
            target.uid, target.name, marker.point, marker,
            heightAboveGroundMeters = target.heightAboveGroundMeters, note = target.note, tags = target.tags, wez = target.wez,
        ))
    }
    showOpWind()
}

/** Set once the person has read the OP explanation that follows the first placing. */
private const val PREF_OP_INFO_ACKNOWLEDGED = "pref_op_info_acknowledged"
