package com.belsaren.plugin.rangecard

import kotlin.math.abs

/**
 * Angle math for a 180° sector centred on an axis azimuth: sector inclusion, range check
 * and the outer arc layout. No Android types.
 */
object SectorGeometry {
    const val HALF_WIDTH_DEGREES = 90.0
    const val DEFAULT_ARC_STEP_DEGREES = 3.0

    /** Arc points across the 180° semicircle around the axis, both ends included, normalized to [0, 360). */
    fun arcAzimuths(axisAzimuthDegrees: Double, stepDegrees: Double = DEFAULT_ARC_STEP_DEGREES): List<Double> {
        // Truncates, so a step that does not divide 180 evenly stops short of the far edge; with
        // the default 3.0 this gives 60 steps and 61 points.
        val count = (HALF_WIDTH_DEGREES * 2 / stepDegrees).toInt()
        return (0..count).map { i ->
            val azimuth = axisAzimuthDegrees - HALF_WIDTH_DEGREES + stepDegrees * i
            ((azimuth % 360.0) + 360.0) % 360.0
        }
    }

    /**
     * Both edges count as inside: a delta of exactly ±90 passes.
     */
    fun isInSector(angleDegrees: Double, referenceDegrees: Double): Boolean =
        abs(normalizedDelta(angleDegrees, referenceDegrees)) <= HALF_WIDTH_DEGREES

    fun isInRange(distanceMeters: Double, maxRange: Int): Boolean =
        distanceMeters <= maxRange

    /** Signed shortest delta angle-reference in (-180, 180]. */
    fun normalizedDelta(angleDegrees: Double, referenceDegrees: Double): Double {
        // Kotlin % keeps the sign of the dividend, so delta lies in (-360, 360) and one shift of
        // 360 brings it into (-180, 180].
        val delta = (angleDegrees - referenceDegrees) % 360.0
        return when {
            delta <= -180.0 -> delta + 360.0
            delta > 180.0 -> delta - 360.0
            else -> delta
        }
    }
}
