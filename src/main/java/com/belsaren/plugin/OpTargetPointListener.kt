package com.belsaren.plugin

import com.atakmap.android.maps.ay

/**
 * Internal listener for the OP target markers: syncs the marker's coordinates into [OpTarget], saves the state and refreshes the label on the map.
 */
internal class OpTargetPointListener(
    private val target: OpTarget,
    private val plugin: BelsaRenPlugin,
) : ay.a {
    /**
     * Ignores a null or invalid point, so the target keeps its last valid position.
     */
    override fun onPointChanged(item: ay) {
        val point = item.point
        if (point != null && point.isValid) {
            target.point = point
            // Saves the state first, so the refreshed label and the stored state agree.
            plugin.persistOpState()
            plugin.refreshOpTargetPresentation(target)
        }
    }
}
