/*
 * On every map move, re-applies the wind HUD arrow orientation through map.post instead of running
 * it inline.
 */
package com.belsaren.plugin

import com.atakmap.android.maps.MapView
import com.atakmap.map.AtakMapView

internal class WindHudMapMovedListener(
    private val map: MapView,
    private val plugin: BelsaRenPlugin,
) :
    AtakMapView.h {
    override fun onMapMoved(view: AtakMapView, animate: Boolean) {
        map.post { plugin.applyWindHudArrowOrientation() }
    }
}
