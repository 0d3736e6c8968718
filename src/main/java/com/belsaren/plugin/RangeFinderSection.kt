package com.belsaren.plugin

import android.app.Activity
import android.content.Context
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.belsaren.plugin.target.BulkTargetCandidate
import com.belsaren.plugin.ui.rangefinder.RangeFinderDialog
import com.belsaren.plugin.ui.rangefinder.RangeFinderView
import com.belsaren.plugin.ui.target.ManualTargetDialog
import com.belsaren.plugin.vortex.VortexIdentity
import com.belsaren.plugin.vortex.VortexMeasurement

/** This phone's Vortex network, kept in the plug-in's preferences; null before start. */
private fun BelsaRenPlugin.vortexIdentity(): VortexIdentity? = sharedPrefs()?.let { VortexIdentity(PrefsVortexIdentityStore(it)) }

/**
 * The manual target dialog's rangefinder tab: a single shot, handed to [onMeasured], after which
 * [onDone] closes the dialog.
 */
internal fun BelsaRenPlugin.rangeFinderTab(
    activity: Activity,
    text: Context,
    onDone: () -> Unit,
    onMeasured: (VortexMeasurement) -> Unit,
): ManualTargetDialog.RangeFinderState {
    // Without the plug-in's preferences there is no store for the Vortex identity, so the tab
    // shows the reason instead of a rangefinder view.
    val identity = vortexIdentity() ?: return ManualTargetDialog.RangeFinderState.Unavailable(R.string.bc_rf_no_prefs)
    // In single-shot mode only the first measurement of the confirmed list is passed on. Finishing
    // closes the dialog through onDone.
    return ManualTargetDialog.RangeFinderState.Ready(
        RangeFinderView(activity, text, identity, singleShot = true, onTargets = { onMeasured(it.first()) }, onFinished = onDone),
    )
}

/** Opens the rangefinder for several shots; the confirmed measurements become the OP's targets. */
internal fun BelsaRenPlugin.showOpRangeFinder() {
    // The dialog needs an Activity. Without the map's Activity or a text context nothing opens,
    // and no message is shown.
    val activity = mapView?.context as? Activity ?: return
    val text = textContext() ?: return
    val identity = vortexIdentity() ?: return opToast(R.string.bc_rf_no_prefs)
    RangeFinderDialog(activity, text, identity) { addRangeFinderOpTargets(it) }.show()
}

/**
 * Adds the [measurements], taken from the OP, as the OP's targets through the bulk plan (its range
 * and count limits); their markers keep the rangefinder as their source.
 */
private fun BelsaRenPlugin.addRangeFinderOpTargets(measurements: List<VortexMeasurement>) {
    // The OP is read when the measurements arrive, not when the dialog opened, so a removed OP
    // stops the import with a toast.
    val op = opPoint() ?: return opToast(R.string.bc_toast_op_missing)
    val text = textContext() ?: return
    // Each target is placed from the OP along the measured azimuth at the horizontal distance, not
    // the slant range. It is named by its 1-based place in the list: the third measurement gets
    // the index label followed by 3.
    val candidates = measurements.mapIndexed { index, measurement ->
        val point = GeoCalculations.pointAtDistance(op, measurement.azimuthDegrees, measurement.horizontalMeters())
        BulkTargetCandidate(
            text.getString(R.string.bc_rf_col_index) + (index + 1),
            CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS),
        )
    }
    // The bulk path applies its range and count limits, so not every candidate is sure to become a
    // target.
    addBulkTargets(candidates, emptyList(), BelsaRenPluginKt.SOURCE_RANGEFINDER, R.string.bc_rf_added)
}
