package com.belsaren.plugin

import android.app.Activity
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.belsaren.plugin.target.MgrsSyntax
import com.belsaren.plugin.ui.op.OpTargetEditDialog

/** Opens the edit dialog of [target] (from its row's edit cell). */
internal fun BelsaRenPlugin.showOpTargetEdit(target: OpTarget) {
    // Nothing opens without a map, an Activity context and a text context.
    val map = mapView ?: return
    val activity = map.context as? Activity ?: return
    val text = textContext() ?: return
    val mgrs = CoordinateFormatUtilities.formatToString(target.point, CoordinateFormat.MGRS)
    OpTargetEditDialog(
        activity, text,
        OpTargetEditDialog.Values(target.name, mgrs, target.heightAboveGroundMeters, target.note, target.tags, target.wez),
        pluginSettings, toolsWezSettings(), opTargetWezText(target),
        shotLogStore()?.entriesForTarget(target.uid, mgrs).orEmpty(),
        onGoto = { map.mapController.panZoomTo(target.point, map.mapScale, true) },
        onSave = { saveOpTarget(target, it) },
    ).show()
}

/**
 * Takes the edited [values] into [target]: refused (false, with a toast) when the MGRS is no MGRS;
 * a changed MGRS moves the marker. Then saves the state and refreshes the marker and the row.
 */
private fun BelsaRenPlugin.saveOpTarget(target: OpTarget, values: OpTargetEditDialog.Values): Boolean {
    // The MGRS is checked before any field changes, so a refusal leaves the target as it was.
    val point = mgrsPoint(values.mgrs)
    if (point == null) {
        opToast(R.string.bc_op_edit_target_bad_mgrs)
        return false
    }
    target.name = values.name
    target.heightAboveGroundMeters = values.heightAboveGroundMeters
    target.note = values.note
    target.tags = values.tags
    target.wez = values.wez
    // This is read before the marker moves, so it is the target's old position.
    val mgrs = CoordinateFormatUtilities.formatToString(target.point, CoordinateFormat.MGRS)
    // The MGRS shown is the point rounded to a metre: unchanged text leaves the target where it is.
    if (MgrsSyntax.normalize(values.mgrs) != MgrsSyntax.normalize(mgrs)) {
        // The target's point listener takes the new point.
        target.marker.point = point
        opToast(R.string.bc_op_edit_target_moved, CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS))
    }
    // The state is saved after the fields and any move, so everything edited is stored.
    persistOpState()
    refreshOpTargetPresentation(target)
    return true
}

/** Deletes [target] (from its row's delete cell): its marker, its point listener and its row. */
internal fun BelsaRenPlugin.deleteOpTarget(target: OpTarget) {
    // The point listener is detached before the marker is removed. The target then leaves the
    // table, and the saved state follows.
    pointListeners?.detachOne(target.uid)
    target.marker.removeFromGroup()
    opTargets.remove(target)
    persistOpState()
    refreshAllOpTargetsPresentation()
}
