/*
 * Error inputs for WezCalculator, which skips solver calls for any sigma of zero or less.
 */
package com.belsaren.plugin.ballistic.tools

data class WezUncertainty(
    val groupSizeMoa: Double = WezSettings.DEFAULT_GROUP_MOA,
    val windSigmaMps: Double = WezSettings.DEFAULT_WIND_SIGMA_MPS,
    val muzzleVelocitySigmaMps: Double = WezSettings.DEFAULT_MV_SIGMA_MPS,
    val rangeSigmaMeters: Double = WezSettings.DEFAULT_RANGE_SIGMA_METERS
)
