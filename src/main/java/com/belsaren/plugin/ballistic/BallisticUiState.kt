/*
 * One snapshot of a calculation for display: result, error text and busy flag.
 */
package com.belsaren.plugin.ballistic

data class BallisticUiState(
    val result: TrajectoryResult? = null,
    val error: String? = null,
    val isCalculating: Boolean = false
)
