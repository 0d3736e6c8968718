package com.belsaren.plugin.ballistic.tools

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Estimates hit probability using a first-order error propagation model.
 *
 * The target is treated as a rectangular hit area. The independent error terms are
 * aiming/group spread, muzzle velocity, range and wind. Numerical derivatives keep the
 * formula independent of the ballistic model behind the [ShotSolutionProvider].
 */
object WezCalculator {

    /**
     * One MOA subtends about 2.908 cm at 100 m, so the group sigma scales linearly with range from
     * this figure.
     */
    private const val MOA_CM_AT_100M = 2.908
    /**
     * Converts the group's extreme spread into a standard deviation, so a 1 MOA group becomes
     * about 0.33 MOA sigma.
     */
    private const val EXTREME_SPREAD_TO_SIGMA = 3.07
    private const val MUZZLE_VELOCITY_DELTA_MPS = 10.0
    private const val WIND_DELTA_MPS = 2.0

    /**
     * Runs [provider] with perturbed muzzle velocity, range and wind inputs and applies the
     * first-order propagation model described in the class documentation.
     */
    fun calculate(
        rangeMeters: Double,
        muzzleVelocityMps: Double,
        windMps: Double,
        target: TargetSize,
        uncertainty: WezUncertainty,
        provider: ShotSolutionProvider
    ): WezResult {
        // Ranges below 1 m are clamped so sensitivities and group size never collapse to zero or
        // go negative.
        val range = rangeMeters.coerceAtLeast(1.0)
        // Centimetres per mil at this range
        val cmPerMil = range / 10.0
        // At 500 m a 1 MOA group gives 1 / 3.07 * 2.908 * 5 ≈ 4.74 cm sigma.
        val groupSigma = uncertainty.groupSizeMoa / EXTREME_SPREAD_TO_SIGMA *
            MOA_CM_AT_100M * range / 100.0

        // A sensitivity is only computed when its sigma is positive, which saves two solver calls
        // per unused term.
        val muzzleVerticalSensitivity = if (uncertainty.muzzleVelocitySigmaMps > 0.0) {
            val fast = provider.solve(range, muzzleVelocityMps + MUZZLE_VELOCITY_DELTA_MPS, windMps).elevationMil
            val slow = provider.solve(range, muzzleVelocityMps - MUZZLE_VELOCITY_DELTA_MPS, windMps).elevationMil
            (fast - slow) / (2.0 * MUZZLE_VELOCITY_DELTA_MPS) * cmPerMil
        } else 0.0

        val rangeVerticalSensitivity = if (uncertainty.rangeSigmaMeters > 0.0) {
            // The step is 1% of range but never under 5 m, so at 300 m it is 5 m and at 1000 m it
            // is 10 m.
            val delta = max(5.0, range * 0.01)
            val farRange = range + delta
            // The near point is clamped at 1 m, so the divisor uses the actual span instead of
            // twice the delta.
            val nearRange = (range - delta).coerceAtLeast(1.0)
            val far = provider.solve(farRange, muzzleVelocityMps, windMps).elevationMil
            val near = provider.solve(nearRange, muzzleVelocityMps, windMps).elevationMil
            (far - near) / (farRange - nearRange) * cmPerMil
        } else 0.0

        val windHorizontalSensitivity = if (uncertainty.windSigmaMps > 0.0) {
            val stronger = provider.solve(range, muzzleVelocityMps, windMps + WIND_DELTA_MPS).windageMil
            val weaker = provider.solve(range, muzzleVelocityMps, windMps - WIND_DELTA_MPS).windageMil
            (stronger - weaker) / (2.0 * WIND_DELTA_MPS) * cmPerMil
        } else 0.0

        // abs() is used because only the magnitude matters once the terms are combined in
        // quadrature.
        val muzzleSigmaCm = abs(muzzleVerticalSensitivity) * uncertainty.muzzleVelocitySigmaMps
        val rangeSigmaCm = abs(rangeVerticalSensitivity) * uncertainty.rangeSigmaMeters
        val windSigmaCm = abs(windHorizontalSensitivity) * uncertainty.windSigmaMps

        // Vertical errors are independent and add in quadrature, with group spread counted on both
        // axes.
        val sigmaV = sqrt(
            muzzleSigmaCm * muzzleSigmaCm +
                rangeSigmaCm * rangeSigmaCm +
                groupSigma * groupSigma
        )
        val sigmaH = sqrt(windSigmaCm * windSigmaCm + groupSigma * groupSigma)
        // Horizontal and vertical are treated as independent, so the rectangle's probability is
        // the product of both axes.
        val probability = (hitFraction(target.widthCm, sigmaH) * hitFraction(target.heightCm, sigmaV))
            .coerceIn(0.0, 1.0)

        return WezResult(
            hitProbability = probability,
            sigmaHorizontalCm = sigmaH,
            sigmaVerticalCm = sigmaV,
            dominantSource = dominantSource(groupSigma, windSigmaCm, muzzleSigmaCm, rangeSigmaCm)
        )
    }

    /**
     * Returns the one-dimensional hit probability using [Statistics.normalCdf].
     */
    private fun hitFraction(size: Double, sigma: Double): Double {
        // A target with zero or negative size can never be hit, and zero spread always hits a
        // positive target.
        if (size <= 0.0) return 0.0
        if (sigma <= 0.0) return 1.0
        // This is the probability that a centred normal falls within ±size/2.
        return 2.0 * Statistics.INSTANCE.normalCdf(size / (2.0 * sigma)) - 1.0
    }

    /**
     * Selects the error source with the largest propagated sigma contribution.
     */
    private fun dominantSource(
        group: Double,
        wind: Double,
        muzzle: Double,
        range: Double
    ): WezErrorSource {
        // Ties go to the earlier source checked, so rifle wins over an equal wind term.
        var source = WezErrorSource.RIFLE
        var largest = group
        if (wind > largest) { source = WezErrorSource.WIND; largest = wind }
        if (muzzle > largest) { source = WezErrorSource.MUZZLE_VELOCITY; largest = muzzle }
        if (range > largest) source = WezErrorSource.RANGE
        return source
    }
}
