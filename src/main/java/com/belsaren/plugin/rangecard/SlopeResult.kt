package com.belsaren.plugin.rangecard

/** Slope/slant result; slopeDegrees is null when no slope is available. */
data class SlopeResult(
    val slopeDegrees: Double?,
    val slantDistanceMeters: Double,
)
