package com.belsaren.plugin.ballistic

/**
 * Input is metric (meters, degrees) while the result is imperial; defaults are 600 m, level,
 * azimuth 90, no cant.
 */
data class ShotParameters(
    val distanceMeters: Double = 600.0,
    // Kąt wzniesienia/zejścia w stopniach.
    val slopeAngleDegrees: Double = 0.0,
    // Azymut celu w stopniach.
    val targetAzimuthDegrees: Double = 90.0,
    // Kąt kanta lunety w stopniach.
    val cantAngleDegrees: Double = 0.0
)
