/*
 * Records one trajectory point: position and drift in metres, speed, elapsed time.
 */
package com.belsaren.plugin.ballistic

data class TrajectorySample(
    val distanceMeters: Double,
    val heightAboveSightMeters: Double,
    val lateralDriftMeters: Double,
    val velocityMps: Double,
    val timeSec: Double
)
