/*
 * Decides whether a sampled bullet path clears a rectangular port between shooter and target.
 * evaluate checks the port size and position first, then confirms the profile rises strictly in
 * distance and spans the port range. It then linearly interpolates the path height and drift at
 * the port. The path passes when it sits inside half the port height and half the port width. The
 * two dial values are copied into the result unchanged.
 */
package com.belsaren.plugin.ballistic.tools

import com.belsaren.plugin.ballistic.TrajectorySample
import kotlin.math.abs

/**
 * Pure evaluator for shooting through a port (loophole) between shooter and
 * target. Ports closer than [MIN_PORT_DISTANCE_METERS] or at/past the target
 * are rejected; otherwise the path at the port is checked against the port's
 * half height and half width.
 */
internal object BarricadeCalculator {
    private const val MIN_PORT_DISTANCE_METERS: Double = 5.0

    private fun coversPort(samples: List<TrajectorySample>, distanceMeters: Double): Boolean {
        // interpolate searches for the first row at or past the distance, so it needs rows sorted
        // with no repeated distance.
        val declining = samples.zipWithNext().any { (a, b) -> b.distanceMeters <= a.distanceMeters }
        if (declining) return false
        return distanceMeters >= samples.first().distanceMeters &&
            distanceMeters <= samples.last().distanceMeters
    }

    private fun interpolate(
        profile: List<TrajectorySample>,
        distanceMeters: Double,
        valueOf: (TrajectorySample) -> Double,
    ): Double {
        // For example, rows at 10 m with height 0.02 m and at 20 m with height 0.06 m give t = 0.5
        // at 15 m, so the result is 0.04 m.
        if (distanceMeters <= profile.first().distanceMeters) return valueOf(profile.first())
        val upperIndex = profile.indexOfFirst { it.distanceMeters >= distanceMeters }
        if (upperIndex <= 0) return valueOf(profile.first())
        val lower = profile[upperIndex - 1]
        val upper = profile[upperIndex]
        val span = upper.distanceMeters - lower.distanceMeters
        if (span <= 0.0) return valueOf(upper)
        val t = (distanceMeters - lower.distanceMeters) / span
        return valueOf(lower) + t * (valueOf(upper) - valueOf(lower))
    }

    fun evaluate(
        input: BarricadeInput,
        targetDistanceMeters: Double,
        profile: List<TrajectorySample>,
        lateralOffsetMeters: Double,
        targetDialMil: Double,
        portDialMil: Double,
    ): BarricadeResult {
        // The checks run in this order, so a bad size or an empty profile is reported before any
        // port-position error.
        if (input.portHeightCm <= 0.0 || input.portWidthCm <= 0.0 || profile.isEmpty()) {
            return BarricadeResult.Failed(BarricadeError.INVALID_INPUT)
        }
        if (input.portDistanceMeters < MIN_PORT_DISTANCE_METERS) {
            return BarricadeResult.Failed(BarricadeError.PORT_TOO_CLOSE)
        }
        if (input.portDistanceMeters >= targetDistanceMeters) {
            return BarricadeResult.Failed(BarricadeError.PORT_BEYOND_TARGET)
        }
        if (!coversPort(profile, input.portDistanceMeters)) {
            return BarricadeResult.Failed(BarricadeError.INVALID_INPUT)
        }

        val pathHeightMeters =
            interpolate(profile, input.portDistanceMeters) { it.heightAboveSightMeters }
        val pathDriftMeters =
            interpolate(profile, input.portDistanceMeters) { it.lateralDriftMeters }

        val pathHeightCm = pathHeightMeters * 100.0
        // The offset is added before taking the absolute value, so an offset opposite to the drift
        // reduces the horizontal miss.
        val pathDriftCm = (pathDriftMeters + lateralOffsetMeters) * 100.0

        // For example, a 10 cm port and a path 3 cm off the sight line give a margin of 5 - 3 = 2
        // cm, and a margin of exactly zero fails.
        val verticalMarginCm = (input.portHeightCm / 2.0) - abs(pathHeightCm)
        val horizontalMarginCm = (input.portWidthCm / 2.0) - abs(pathDriftCm)

        return BarricadeResult.Computed(
            passes = verticalMarginCm > 0.0 && horizontalMarginCm > 0.0,
            verticalMarginCm = verticalMarginCm,
            horizontalMarginCm = horizontalMarginCm,
            pathHeightCm = pathHeightCm,
            pathDriftCm = pathDriftCm,
            targetDialMil = targetDialMil,
            portDialMil = portDialMil,
        )
    }
}
