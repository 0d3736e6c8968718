package com.belsaren.plugin

import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.tools.TargetWezOverride

/**
 * Plain persisted representation of an operational target point.
 *
 * ATAK `GeoPoint` mapping happens explicitly via [toGeoPoint].
 */
data class PersistedOpTarget(
    val uid: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val heightAboveGroundMeters: Double,
    val note: String,
    val tags: String,
    val wez: TargetWezOverride,
) {
    /** Conversion back to an ATAK [GeoPoint]; the altitude is used only when valid. */
    fun toGeoPoint(): GeoPoint = altitude
        ?.takeIf { GeoPoint.isAltitudeValid(it) }
        ?.let { alt -> GeoPoint(latitude, longitude, alt) }
        ?: GeoPoint(latitude, longitude)
}
