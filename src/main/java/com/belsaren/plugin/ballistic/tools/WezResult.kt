/*
 * Output of WezCalculator.calculate: hit probability, per-axis spreads in centimetres, and the
 * largest error source.
 */
package com.belsaren.plugin.ballistic.tools

data class WezResult(
    val hitProbability: Double,
    val sigmaHorizontalCm: Double,
    val sigmaVerticalCm: Double,
    val dominantSource: WezErrorSource
)
