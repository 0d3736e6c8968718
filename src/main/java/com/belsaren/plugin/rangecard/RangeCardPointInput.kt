package com.belsaren.plugin.rangecard

/**
 * One candidate point of the range card (an OP target or an ATAK marker) as seen from the OP:
 * azimuth and horizontal range from the OP, and its absolute altitude when known (null when not).
 * [typeLabel] is the description column's text; an empty one falls back to [name].
 */
data class RangeCardPointInput(
    val uid: String,
    val name: String,
    val typeLabel: String,
    val azimuthDegrees: Double,
    val horizontalRangeMeters: Double,
    val altitudeMeters: Double?,
)
