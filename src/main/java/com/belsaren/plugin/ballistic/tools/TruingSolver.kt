package com.belsaren.plugin.ballistic.tools

/**
 * ## Truing solver — calibration engine
 *
 * Given the elevation observed at a *known* reference distance, the solver adjusts one
 * of the drag parameters (`BC` or `MV`) until the predicted elevation matches the
 * observation. The adjusted value is what the engine then uses at *other* distances.
 *
 * ## Search principle
 *
 * The predicted elevation must decrease as the adjusted parameter increases (the value
 * at the low end of the bracket must be greater than at the high end). The solver uses a
 * deterministic bisection search. The prediction is supplied as a lambda so the caller
 * can pass the real flight solver or a stub.
 *
 * ## Stability guards
 *
 * 1. **Plausibility:** [muzzleVelocityRange] / [ballisticCoefficientRange] cap the search
 *    window around the configured nominal (MV ±15%, BC −30%/+30% with a small floor).
 * 2. **Bracket check:** if the observed elevation lies outside the elevations predicted
 *    at both ends of the bracket, [Outcome.OutOfRange] is returned.
 * 3. **Outcome residual cap:** on [Outcome.Solved], the miss between predicted and
 *    observed elevation at the best parameter must be within [RESIDUAL_TOLERANCE_MIL].
 *
 * Pure Kotlin, no Android dependencies.
 */
object TruingSolver {

    /** Maximum number of bisection iterations. */
    private const val ITERATIONS = 48
    /** Bisection stops once the bracket is narrower than this fraction of its initial width. */
    private const val PARAMETER_TOLERANCE_RATIO = 1e-12

    /** Bisection stops early once the residual is within this many mils. */
    private const val CONVERGENCE_TOLERANCE_MIL = 1e-9

    /**
     * Maximum residual (mil) of the best point for the result to count as solved.
     * Separate from the internal convergence tolerance above.
     */
    private const val RESIDUAL_TOLERANCE_MIL = 0.05

    sealed interface Outcome {
        /** Solved by bisection; [value] is the calibrated BC or MV (m/s). */
        data class Solved(val value: Double) : Outcome
        /** The observed elevation lies outside the bracket; the
         *  [lowestElevation]/[highestElevation] values are the elevations at its ends. */
        data class OutOfRange(val lowestElevation: Double, val highestElevation: Double) : Outcome
        /**
         * No stable solution can be returned, including for invalid request inputs.
         */
        data object NoSolution : Outcome
    }

    private fun skonczona(value: Double?): Double? = value?.takeIf { it.isFinite() }

    /**
     * Plausible MV search window around the nominal: `nominal ± 15%`.
     */
    fun muzzleVelocityRange(nominalMps: Double): Pair<Double, Double> =
        (0.85 * nominalMps) to (nominalMps * 1.15)

    /**
     * Plausible BC search window around the nominal: `nominal −30% / +30%`, with a small
     * absolute floor so a very small BC still gets a usable positive interval.
     */
    fun ballisticCoefficientRange(nominalBc: Double): Pair<Double, Double> {
        // The 0.05 floor only lifts the low end. For example, nominal 0.5 gives 0.35..0.65, while
        // nominal 0.03 gives 0.05..0.039, and solve then rejects that bracket as low >= high.
        val low = (0.7 * nominalBc).coerceAtLeast(0.05)
        val high = nominalBc * 1.3
        return low to high
    }

    /**
     * Runs the calibration solver.
     *
     * @param observedVerticalMils Observed elevation at the reference distance (mil).
     * @param elevationFor Prediction adapter returning the elevation (mil) for a given
     *   parameter value, or `null` when it cannot be computed.
     * @param parameterLow / [parameterHigh] Search bracket for the adjusted parameter.
     * @return [Outcome] — solved/out-of-range/no-solution; partial values are not
     *   returned.
     */
    fun solve(
        observedVerticalMils: Double,
        parameterLow: Double,
        parameterHigh: Double,
        elevationFor: (parameter: Double) -> Double?,
    ): Outcome {
        // Invalid or impossible request data cannot be "solved" into a sensible
        // calibration value, so no-solution is returned (not an exception).
        if (!observedVerticalMils.isFinite() ||
            !parameterLow.isFinite() ||
            !parameterHigh.isFinite() ||
            parameterLow >= parameterHigh
        ) {
            return Outcome.NoSolution
        }

        // Both bracket ends must give a finite prediction. Without them neither the bracket check
        // nor the bisection direction is defined.
        val predictionAtLow = skonczona(elevationFor(parameterLow))
            ?: return Outcome.NoSolution
        val predictionAtHigh = skonczona(elevationFor(parameterHigh))
            ?: return Outcome.NoSolution

        // Keep the bracket endpoints in a strict ordering so the solver can reject
        // ambiguous or malformed results before iterating.
        if (predictionAtLow <= predictionAtHigh) return Outcome.NoSolution

        // If the interval does not bracket the target, truing cannot produce a
        // legitimate estimate from it.
        if (observedVerticalMils > predictionAtLow || observedVerticalMils < predictionAtHigh) {
            // Arguments go high-then-low because the prediction decreases with the parameter. The
            // high-parameter prediction is the lowest elevation.
            return Outcome.OutOfRange(predictionAtHigh, predictionAtLow)
        }

        // Deterministic bisection; stops when the bracket shrinks below a fraction
        // of its initial width.
        var lowBound = parameterLow
        var highBound = parameterHigh
        // The tolerance is relative to the initial width, so it works the same for BC (around 0.5)
        // and MV (around 800 m/s). For example, a 0.3-wide BC bracket stops below 3e-13.
        val tolerance = (parameterHigh - parameterLow) * PARAMETER_TOLERANCE_RATIO

        var bestParameter = (lowBound + highBound) * 0.5
        // MAX_VALUE makes sure the first midpoint is always recorded as the best point.
        var bestResidual = Double.MAX_VALUE

        // 48 halvings shrink the bracket by about 2.8e14, so the relative tolerance of 1e-12 is
        // normally reached before the loop ends.
        for (iteration in 0 until ITERATIONS) {
            val midpoint = (lowBound + highBound) * 0.5
            val midpointPrediction = skonczona(elevationFor(midpoint))
                ?: return Outcome.NoSolution
            val residual = midpointPrediction - observedVerticalMils

            // The best point is tracked separately because the last midpoint need not be the
            // closest one to the observation.
            if (kotlin.math.abs(residual) < kotlin.math.abs(bestResidual)) {
                bestResidual = residual
                bestParameter = midpoint
            }

            // Eagerly stop when this point is close enough or the window exhausted.
            if (kotlin.math.abs(residual) <= CONVERGENCE_TOLERANCE_MIL ||
                highBound - lowBound <= tolerance
            ) {
                break
            }

            // In bisection we move toward the side where residual changes sign.
            if (residual > 0) lowBound = midpoint else highBound = midpoint
        }

        // Re-evaluate the final point and only allow near-zero residual solutions.
        // Otherwise this is "NoSolution" by contract.
        val finalPrediction = skonczona(elevationFor(bestParameter))
            ?: return Outcome.NoSolution
        // The final check re-evaluates the best parameter rather than reusing bestResidual, so a
        // prediction that is not repeatable at that point is still caught.
        val finalResidual = finalPrediction - observedVerticalMils
        // The 0.05 mil cap is far looser than the 1e-9 convergence tolerance. It rejects brackets
        // where bisection converged onto a jump rather than a match.
        if (kotlin.math.abs(finalResidual) > RESIDUAL_TOLERANCE_MIL) {
            return Outcome.NoSolution
        }

        return Outcome.Solved(bestParameter)
    }
}
