package com.belsaren.plugin.los

import com.belsaren.plugin.LosCacheKey
import com.belsaren.plugin.LosCompleteness
import com.belsaren.plugin.OpTargetLosState

/**
 * Line-of-sight evaluation between a reference point and a target point.
 *
 * Terrain samples are taken along the ray from the reference towards the
 * target, and each sample is compared against the straight line joining the
 * two endpoint altitudes. A single sample above that line marks the line as
 * blocked. Samples whose terrain altitude is unavailable are skipped; how
 * many were obtained versus required is passed on to [LosCompleteness].
 */
class LosService<P>(
    private val terrainAltitudeMeters: (P) -> Double?,
    private val pointAltitudeMeters: (P) -> Double?,
    private val distanceMeters: (P, P) -> Double,
    private val bearingDegrees: (P, P) -> Double,
    private val pointAtDistance: (origin: P, bearingDegrees: Double, distanceMeters: Double) -> P,
    private val latitudeOf: (P) -> Double,
    private val longitudeOf: (P) -> Double
) {
    data class Request<P>(
        val targetPoint: P,
        val referencePoint: P,
        val targetHeightAboveGroundMeters: Double,
        val referenceHeightOffsetMeters: Double,
        val cachedKey: String?,
        val cachedState: OpTargetLosState
    )

    data class Result(
        val state: OpTargetLosState,
        val cacheKey: String?,
        val requiredSamples: Int,
        val obtainedSamples: Int
    )

    fun evaluate(request: Request<P>): Result {
        val target = request.targetPoint
        val reference = request.referencePoint
        val distance = distanceMeters(reference, target)
        /**
         * Near-coincident points are treated as clear without a key, because a bearing between
         * them would be meaningless.
         */
        if (distance <= TRIVIAL_DISTANCE_METERS) {
            return Result(OpTargetLosState.CLEAR, null, 0, 0)
        }

        val referenceAltitude = request.referenceHeightOffsetMeters
            .let { height -> absoluteAltitudeMeters(reference, height) }
            ?: return unknown()
        val targetAltitude = request.targetHeightAboveGroundMeters
            .let { height -> absoluteAltitudeMeters(target, height) }
            ?: return unknown()

        val cacheKey = LosCacheKey.build(
            latitudeOf(target),
            longitudeOf(target),
            request.targetHeightAboveGroundMeters,
            targetAltitude,
            latitudeOf(reference),
            longitudeOf(reference),
            request.referenceHeightOffsetMeters,
            referenceAltitude
        )
        /**
         * A matching key means the inputs and both resolved altitudes are unchanged, so the cached
         * state is reused without sampling and reports zero samples.
         */
        if (request.cachedKey == cacheKey) {
            return Result(request.cachedState, cacheKey, 0, 0)
        }

        val outcome = sampleLine(target, reference, distance, referenceAltitude, targetAltitude)
        return Result(
            outcome.state,
            cacheKey.takeUnless { outcome.state == OpTargetLosState.UNKNOWN },
            outcome.requiredSamples,
            outcome.obtainedSamples
        )
    }

    fun absoluteAltitudeMeters(point: P, heightOffsetMeters: Double): Double? {
        // A point's own altitude wins over terrain; with neither available, the whole evaluation
        // is UNKNOWN.
        val base = pointAltitudeMeters(point) ?: terrainAltitudeMeters(point) ?: return null
        return base + heightOffsetMeters
    }

    private fun sampleLine(
        target: P,
        reference: P,
        distanceMeters: Double,
        referenceAltitudeMeters: Double,
        targetAltitudeMeters: Double
    ): LosCompleteness.Outcome {
        val bearing = bearingDegrees(reference, target)

        // Interior samples only: the count is clamped to 8..160, so 1000 m gives 41 sections and
        // 40 samples, while 100 m is raised to 8 sections and 7 samples.
        val sections = ((distanceMeters / SAMPLE_STEP_METERS).toInt() + 1)
            .coerceIn(MIN_SAMPLE_COUNT, MAX_SAMPLE_COUNT)
        val requiredSamples = sections - 1
        var obtainedSamples = 0
        for (step in 1 until sections) {
            // Samples are spaced evenly by distance/sections rather than by SAMPLE_STEP_METERS, so
            // both endpoints are excluded and the spacing never exceeds the nominal step except at
            // the upper clamp.
            val sampleDistance = distanceMeters * step / sections
            val progress = sampleDistance / distanceMeters
            val point = pointAtDistance(reference, bearing, sampleDistance)
            // Missing terrain does not count as clear or blocked; it only lowers obtainedSamples,
            // which LosCompleteness weighs against requiredSamples.
            val terrainAltitude = terrainAltitudeMeters(point) ?: continue
            obtainedSamples++
            val lineAltitude = referenceAltitudeMeters +
                ((targetAltitudeMeters - referenceAltitudeMeters) * progress)
            if (terrainAltitude > lineAltitude + TERRAIN_CLEARANCE_METERS) {
                // Stops at the first blocking sample, so obtainedSamples reflects only the samples
                // read up to that point.
                return LosCompleteness.resolve(requiredSamples, obtainedSamples, true)
            }
        }

        return LosCompleteness.resolve(requiredSamples, obtainedSamples, false)
    }

    private fun unknown(): Result = Result(OpTargetLosState.UNKNOWN, null, 0, 0)

    companion object {
        const val TERRAIN_CLEARANCE_METERS: Double = 0.0
        const val SAMPLE_STEP_METERS: Double = 25.0
        const val MIN_SAMPLE_COUNT: Int = 8
        const val MAX_SAMPLE_COUNT: Int = 160
        const val TRIVIAL_DISTANCE_METERS: Double = 0.5
    }
}
