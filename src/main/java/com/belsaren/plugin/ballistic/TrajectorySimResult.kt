/*
 * Bundles the outcome of one trajectory simulation.
 */
package com.belsaren.plugin.ballistic

/**
 * Maximum height is in metres but its distance is in yards; omitted reachedTarget and status
 * default to true and ROZWIAZANE.
 */
data class TrajectorySimResult(
    val timeOfFlightSec: Double,
    val impactSpeedMps: Double,
    val x: Double,
    val y: Double,
    val z: Double,
    val targetYLine: Double,
    val maxHeightMeters: Double,
    val maxHeightDistanceYards: Double,
    val reachedTarget: Boolean = true,
    val status: StatusObliczenia = StatusObliczenia.ROZWIAZANE
)
