package com.belsaren.plugin.ballistic.tools

/** Raw user-entered port geometry for the barricade calculator. */
data class BarricadeInput(
    val portDistanceMeters: Double,
    val portHeightCm: Double,
    val portWidthCm: Double,
)
