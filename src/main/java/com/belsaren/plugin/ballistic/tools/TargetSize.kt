package com.belsaren.plugin.ballistic.tools

/**
 * Target dimensions, in centimetres.
 */
internal data class TargetSize(
    val widthCm: Double,
    val heightCm: Double,
)
