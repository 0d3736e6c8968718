package com.belsaren.plugin

import com.atakmap.android.maps.ar
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.tools.TargetWezOverride

/**
 * OP-declared target with its own LOS state.
 */
internal data class OpTarget(
    val uid: String,
    var name: String,
    var point: GeoPoint,
    val marker: ar,
    var losState: OpTargetLosState = OpTargetLosState.UNKNOWN,
    var losKey: String? = null,
    var losRequiredSamples: Int = 0,
    var losObtainedSamples: Int = 0,
    // Default target height above the terrain, in meters.
    var heightAboveGroundMeters: Double = BelsaRenPluginKt.OP_TARGET_HEIGHT_DEFAULT_AGL_METERS,
    var note: String = "",
    var tags: String = "",
    /** Per-target firing-window override. */
    var wez: TargetWezOverride = TargetWezOverride.EMPTY,
)
