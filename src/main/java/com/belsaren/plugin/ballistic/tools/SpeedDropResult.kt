package com.belsaren.plugin.ballistic.tools

/**
 * Result of [SpeedDropSolver]: either a computed zero or no safe solution.
 */
internal sealed interface SpeedDropResult {
    /**
     * @property dialMil chosen fixed zero, in mil (clicks * step).
     * @property dialClicks same value expressed in clicks; [dialMil] == [dialClicks] * step.
     * @property validFromMeters nearest distance of the longest validated band.
     * @property validToMeters farthest distance of the longest validated band.
     * @property maxErrorCm worst absolute error (cm) over [validFromMeters]..[validToMeters].
     */
    data class Computed(
        val dialMil: Double,
        val dialClicks: Double,
        val validFromMeters: Double,
        val validToMeters: Double,
        val maxErrorCm: Double,
    ) : SpeedDropResult

    /**
     * No safe solution exists for the given inputs.
     */
    object NoSolution : SpeedDropResult
}
