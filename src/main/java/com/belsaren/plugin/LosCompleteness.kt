package com.belsaren.plugin

/**
 * Resolves the final [OpTargetLosState] from a sampled LOS test.
 * Pure function, no Android dependencies.
 */
object LosCompleteness {
    /**
     * @param requiredSamples number of samples the sweep was supposed to run.
     * @param obtainedSamples number of samples that actually came back.
     * @param obstructed true when the sweep found a blocker.
     */
    fun resolve(
        requiredSamples: Int,
        obtainedSamples: Int,
        obstructed: Boolean,
    ): Outcome {
        // A blocker wins even if the sweep ended early, because one hit already proves
        // obstruction.
        val state =
            if (obstructed) {
                OpTargetLosState.OBSTRUCTED
            } else if (obtainedSamples >= requiredSamples) {
                OpTargetLosState.CLEAR
            } else {
                OpTargetLosState.UNKNOWN
            }
        // Counts are returned with the state so a caller can show how much of the sweep came back.
        return Outcome(
            state = state,
            requiredSamples = requiredSamples,
            obtainedSamples = obtainedSamples,
        )
    }

    data class Outcome(
        val state: OpTargetLosState,
        val requiredSamples: Int,
        val obtainedSamples: Int,
    )
}
