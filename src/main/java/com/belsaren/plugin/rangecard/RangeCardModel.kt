/*
 * Holds one range card's OP position, axis, arc layout, display labels and entries; its range is
 * arc count times spacing.
 */
package com.belsaren.plugin.rangecard

data class RangeCardModel(
    val opMgrs: String,
    val axisAzimuthDegrees: Int,
    val arcCount: Int,
    val arcSpacingMeters: Int,
    val createdAtLabel: String,
    val rifleProfileLabel: String,
    val weatherLabel: String,
    val labels: RangeCardLabels,
    val entries: List<RangeCardEntry>,
) {
    val rangeMeters: Int
        get() = arcCount * arcSpacingMeters
}
