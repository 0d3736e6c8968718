package com.belsaren.plugin.ballistic.tools

/**
 * Group size is the extreme spread in MOA, and the other values are one-sigma values.
 */
data class WezUncertainty(
    val groupSizeMoa: Double = 1.0,
    val windSigmaMps: Double = 2.0,
    val muzzleVelocitySigmaMps: Double = 5.0,
    val rangeSigmaMeters: Double = 25.0
)
