/*
 * Holds one aiming solution as elevation and windage, both in mil.
 */
package com.belsaren.plugin.ballistic.tools

data class MilSolution(
    val elevationMil: Double,
    val windageMil: Double,
)
