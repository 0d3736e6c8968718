/*
 * Holds optional ballistic settings with defaults: scope click sizes in MRAD, wind drift percent,
 * zero offsets in millimetres, stability factor, zero temperature, and flags switching corrections
 * on or off.
 */
package com.belsaren.plugin.ballistic

/**
 * As a data class, copy changes one setting and keeps the others.
 */
data class AdvancedParameters(
    val clickVerticalMRAD: Double = 0.1,
    val clickHorizontalMRAD: Double = 0.1,
    val horizontalWindDriftPercent: Double = 10.0,
    val considerPowderTemperature: Boolean = false,
    val addTailwindHeadwindToBulletSpeed: Boolean = true,
    val addVerticalDeflectionOfCrosswind: Boolean = true,
    val setRelationManually: Boolean = false,
    val addSpinDrift: Boolean = true,
    val addCoriolisEffect: Boolean = true,
    val useUDLRInsteadOfPlusMinus: Boolean = true,
    val zeroOffsetXmm: Double = 0.0,
    val zeroOffsetYmm: Double = 0.0,
    val gyroscopicStabilityFactor: Double = 1.5,
    val zeroTemperatureC: Double = 15.0
)
