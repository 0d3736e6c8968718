package com.belsaren.plugin.ballistic.tools

/**
 * Elevation and windage corrections, both in mil.
 */
internal data class MilSolution(
    val elevationMil: Double,
    val windageMil: Double,
)
