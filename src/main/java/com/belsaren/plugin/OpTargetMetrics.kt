/*
 * Immutable value pairing a distance in meters with an azimuth in degrees.
 */
package com.belsaren.plugin

data class OpTargetMetrics(
    val distanceMeters: Double,
    val azimuthDegrees: Double
)
