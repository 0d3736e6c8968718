package com.belsaren.plugin

/**
 * Zero crossings and the transsonic and subsonic ranges, in meters.
 * The transsonic and subsonic ranges may be null.
 */
internal data class BallisticCrossings(
    val zeroCrossings: List<Double>,
    val transsonicMeters: Double?,
    val subsonicMeters: Double?,
)
