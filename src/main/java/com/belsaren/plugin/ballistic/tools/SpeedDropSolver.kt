/*
 * Searches every whole-click dial in the −5..15 mil range for the one whose absolute error, per
 * the formula below, stays within targetSizeCm * toleranceScale over the longest continuous
 * distance band. solve samples the caller's elevation function once on a 10 m grid.
 * longestValidWindow then scans each dial using linear interpolation between grid points, probing
 * inside each segment and bisecting with gridCrossing to place band edges. refineWindow re-checks
 * the winning grid band against the exact elevation function and either rejects it or shortens its
 * far end. Bands under 100 m are rejected before and after refinement.
 */
package com.belsaren.plugin.ballistic.tools

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Finds a fixed rifle dial, in whole clicks within a bounded mil range, whose error against the
 * required elevation stays within a size-based tolerance over the longest continuous distance band.
 *
 *     error(D) = (dial + D / 100 − elevation(D)) * D / 10   (cm)
 */
internal object SpeedDropSolver {

    /** Step of the distance grid on which elevations are sampled. */
    private const val DISTANCE_STEP_METERS = 10.0

    /** Shortest valid band that is accepted as a solution. */
    private const val MIN_USEFUL_SPAN_METERS = 100.0

    /** Dial click scan bounds. */
    private const val DIAL_MIN_MIL = -5.0

    /**
     * Upper scan bound; with a 0.25 mil step the scan covers clicks −20 through 60, which is 81
     * candidates.
     */
    private const val DIAL_MAX_MIL = 15.0

    /** Upper bound on dial candidate brute-force iterations (defensive: dial range / step). */
    private const val MAX_DIAL_CANDIDATES = 5_000

    /** Number of intermediate probes per grid segment used for worst-error refinement. */
    private const val SEGMENT_SAMPLES = 4

    /**
     * Solves a speed-drop reference.
     *
     * @param targetSizeCm target size (cm).
     * @param toleranceScale error tolerance ratio of the target (e.g. 0.5 = within 50% of target size).
     * @param fromMeters range start (inclusive).
     * @param toMeters range end (inclusive).
     * @param dialStepMil rifle dial step in mil (e.g. 0.1 for 1/10 mil, 0.25 for 1/4 mil). Must be > 0.
     * @param elevationMilAt required elevation in mil at a distance in meters.
     * @return [SpeedDropResult.Computed] or [SpeedDropResult.NoSolution].
     */
    fun solve(
        targetSizeCm: Double,
        toleranceScale: Double,
        fromMeters: Double,
        toMeters: Double,
        dialStepMil: Double,
        elevationMilAt: (Double) -> Double,
    ): SpeedDropResult {
        // Allowed absolute error; e.g. a 50 cm target at scale 0.5 allows 25 cm. A zero or
        // negative product, including a negative size or scale, yields NoSolution.
        val maxErrorCm = targetSizeCm * toleranceScale
        if (maxErrorCm <= 0.0) return SpeedDropResult.NoSolution
        // Rejecting non-positive or non-finite steps keeps the click divisions below from
        // producing infinite or NaN quotients.
        if (!dialStepMil.isFinite() || dialStepMil <= 0.0) return SpeedDropResult.NoSolution
        if (!fromMeters.isFinite() || !toMeters.isFinite()) return SpeedDropResult.NoSolution
        // A reversed or too-short requested range can never hold a 100 m band, so it is refused
        // before any elevation is sampled.
        if (toMeters - fromMeters < MIN_USEFUL_SPAN_METERS) return SpeedDropResult.NoSolution

        // Elevations are sampled once here and shared by every dial candidate; the callback is
        // called again only during refinement.
        val distances = buildDistanceGrid(fromMeters, toMeters)
        val elevations = distances.map { elevationMilAt(it) }

        // ceil and floor keep both end clicks inside −5..15 mil; e.g. step 0.25 gives clicks
        // −20..60.
        val firstClick = ceil(DIAL_MIN_MIL / dialStepMil).toInt()
        val lastClick = floor(DIAL_MAX_MIL / dialStepMil).toInt()
        // Very fine steps are refused rather than scanned: a 0.001 mil step would give about
        // 20,000 candidates, above the 5,000 cap.
        if (lastClick - firstClick > MAX_DIAL_CANDIDATES) return SpeedDropResult.NoSolution

        // Best grid result so far and its band length; clicks are scanned from lowest to highest,
        // so a tie on both length and error keeps the lower dial.
        var best: SpeedDropResult.Computed? = null
        var bestLength = 0.0

        for (click in firstClick..lastClick) {
            val dialMil = click * dialStepMil
            val window = longestValidWindow(
                dialMil = dialMil,
                distances = distances,
                elevations = elevations,
                maxErrorCm = maxErrorCm,
            ) ?: continue
            val length = window.toMeters - window.fromMeters
            // Lengths are compared with a 1e-9 m margin so floating-point noise from bisection
            // does not pick the winner; equal lengths fall back to the smaller worst error.
            val betterLength = length > bestLength + 1e-9
            val sameLengthLowerError = abs(length - bestLength) <= 1e-9 &&
                best != null && window.maxErrorCm < best.maxErrorCm
            if (betterLength || sameLengthLowerError) {
                best = SpeedDropResult.Computed(
                    dialMil = dialMil,
                    dialClicks = click.toDouble(),
                    validFromMeters = window.fromMeters,
                    validToMeters = window.toMeters,
                    maxErrorCm = window.maxErrorCm,
                )
                bestLength = length
            }
        }

        val gridBest = best ?: return SpeedDropResult.NoSolution
        // The grid result must already span 100 m, since refinement can only keep or shorten the
        // band.
        if (bestLength < MIN_USEFUL_SPAN_METERS) return SpeedDropResult.NoSolution

        // Re-checks the band against the exact elevation function, because interpolation between
        // 10 m samples can hide error between them.
        val refined = refineWindow(
            dialMil = gridBest.dialMil,
            computed = gridBest,
            maxErrorCm = maxErrorCm,
            elevationMilAt = elevationMilAt,
        ) ?: return SpeedDropResult.NoSolution

        // Refinement may cut the far end short, so the length is checked again.
        if (refined.toMeters - refined.fromMeters < MIN_USEFUL_SPAN_METERS) return SpeedDropResult.NoSolution

        // Dial and click count come from the grid search; only the band edges and worst error come
        // from refinement.
        return gridBest.copy(
            validFromMeters = refined.fromMeters,
            validToMeters = refined.toMeters,
            maxErrorCm = refined.maxErrorCm,
        )
    }

    /** Signed error in cm at [distanceMeters] for a fixed [dialMil] against the required [elevationMil]. */
    fun errorCm(dialMil: Double, distanceMeters: Double, elevationMil: Double): Double {
        // Example: dial 2.0, D 300 m, elevation 4.5 gives (2 + 3 − 4.5) * 300 / 10 = 15 cm; the D
        // / 10 factor converts mil to cm at that distance.
        return (dialMil + distanceMeters / 100.0 - elevationMil) * distanceMeters / 10.0
    }

    /**
     * Snaps a mil value to the nearest whole click, e.g. 0.37 with step 0.25 gives 1.48, then 1
     * click, then 0.25; a non-positive step returns the value unchanged.
     */
    fun roundToClicks(value: Double, stepMil: Double): Double {
        if (stepMil <= 0.0) return value
        val steps = (value / stepMil).roundToInt()
        return steps * stepMil
    }

    /**
     * Produces from, from + 10, … and always ends on toMeters itself, so the last gap may be
     * shorter: 100..325 ends 310, 320, 325. The 1e-9 margin prevents a near-duplicate final point
     * when the span is a multiple of 10.
     */
    private fun buildDistanceGrid(fromMeters: Double, toMeters: Double): List<Double> {
        val values = ArrayList<Double>()
        var distance = fromMeters
        while (distance < toMeters - 1e-9) {
            values.add(distance)
            distance += DISTANCE_STEP_METERS
        }
        values.add(toMeters)
        return values
    }

    /**
     * Absolute error against the interpolated grid elevation, so probes between samples need no
     * extra callback calls.
     */
    private fun gridError(
        dialMil: Double,
        distances: List<Double>,
        elevations: List<Double>,
        distanceMeters: Double,
    ): Double {
        val elevation = elevationAt(distances, elevations, distanceMeters)
        return abs(errorCm(dialMil, distanceMeters, elevation))
    }

    /**
     * Band edges in meters plus the worst absolute error seen inside the band.
     */
    private data class Window(val fromMeters: Double, val toMeters: Double, val maxErrorCm: Double)

    /** Longest continuous distance band whose interpolated error stays within [maxErrorCm] for [dialMil]. */
    private fun longestValidWindow(
        dialMil: Double,
        distances: List<Double>,
        elevations: List<Double>,
        maxErrorCm: Double,
    ): Window? {
        /**
         * windowFrom is non-null exactly while a band is open; windowMax is that band's running
         * worst error.
         */
        var windowFrom: Double? = null
        var windowMax = 0.0
        var best: Window? = null

        /**
         * Records the open band only if strictly longer than the best so far, so the earliest of
         * equal-length bands is kept, then resets state for the next band.
         */
        fun closeWindow(end: Double) {
            val start = windowFrom ?: return
            val candidate = Window(start, end, windowMax)
            val candidateLength = end - start
            val bestLength = best?.let { it.toMeters - it.fromMeters } ?: -1.0
            if (candidateLength > bestLength) best = candidate
            windowFrom = null
            windowMax = 0.0
        }

        var sampleIndex = 0
        while (sampleIndex < distances.size) {
            val distance = distances[sampleIndex]
            val errorCm = gridError(dialMil, distances, elevations, distance)

            // A failing sample ends any open band at a bisected point between the previous sample
            // and this one. That previous sample passed along with its probes, and an open band
            // implies sampleIndex ≥ 1.
            if (errorCm > maxErrorCm) {
                if (windowFrom != null) {
                    val crossing = gridCrossing(
                        maxErrorCm = maxErrorCm,
                        dialMil = dialMil,
                        distances = distances,
                        elevations = elevations,
                        lowDistance = distances[sampleIndex - 1],
                        highDistance = distance,
                    )
                    closeWindow(crossing)
                }
                sampleIndex += 1
                continue
            }

            // When opening a band after a failing sample, the start is bisected between this
            // passing sample (passed as low) and the failed one. The band then begins where the
            // error drops under tolerance rather than at this grid point.
            if (windowFrom == null) {
                val startCrossing = if (sampleIndex > 0) {
                    val previousError = gridError(dialMil, distances, elevations, distances[sampleIndex - 1])
                    if (previousError > maxErrorCm) {
                        gridCrossing(
                            maxErrorCm = maxErrorCm,
                            dialMil = dialMil,
                            distances = distances,
                            elevations = elevations,
                            lowDistance = distance,
                            highDistance = distances[sampleIndex - 1],
                        )
                    } else {
                        distance
                    }
                } else {
                    distance
                }
                windowFrom = startCrossing
                windowMax = 0.0
            }

            // The worst error includes the opening sample itself.
            if (errorCm > windowMax) windowMax = errorCm

            // Four probes at 1/5 spacing, i.e. 2, 4, 6 and 8 m past the sample on a 10 m gap,
            // catch excursions the grid points miss. The first failing probe closes the band at a
            // crossing and skips the rest of the segment.
            if (sampleIndex + 1 < distances.size) {
                val nextDistance = distances[sampleIndex + 1]
                val probeStep = (nextDistance - distance) / (SEGMENT_SAMPLES + 1)
                for (probeIndex in 1 until SEGMENT_SAMPLES + 1) {
                    val probeDistance = distance + probeIndex * probeStep
                    val probeError = gridError(dialMil, distances, elevations, probeDistance)
                    if (probeError > maxErrorCm) {
                        val crossing = gridCrossing(
                            maxErrorCm = maxErrorCm,
                            dialMil = dialMil,
                            distances = distances,
                            elevations = elevations,
                            lowDistance = distance,
                            highDistance = probeDistance,
                        )
                        closeWindow(crossing)
                        break
                    }
                    if (probeError > windowMax) windowMax = probeError
                }
            }
            sampleIndex += 1
        }

        /**
         * A band still open after the last sample runs to the final grid distance.
         */
        if (windowFrom != null) closeWindow(distances.last())
        return best
    }

    /** Elevation mil at a distance, linearly interpolated between grid points. Requires non-empty inputs. */
    private fun elevationAt(distances: List<Double>, elevations: List<Double>, distanceMeters: Double): Double {
        // Distances outside the grid clamp to the end elevations. Example: grid points 100 and 110
        // m with 1.0 and 1.4 mil give 1.2 mil at 105 m.
        if (distanceMeters <= distances.first()) return elevations.first()
        if (distanceMeters >= distances.last()) return elevations.last()
        // hi is the first grid point at or beyond the distance; the clamps above ensure hi ≥ 1, so
        // lo is a valid index.
        val hi = distances.indexOfFirst { it >= distanceMeters }
        val lo = hi - 1
        val span = distances[hi] - distances[lo]
        // Guards a zero-width segment against division by zero.
        if (span <= 0.0) return elevations[hi]
        val t = (distanceMeters - distances[lo]) / span
        return elevations[lo] + t * (elevations[hi] - elevations[lo])
    }

    /**
     * Bisects between a passing lowDistance and a failing highDistance; either distance order
     * works because low moves only onto passing midpoints.
     */
    private fun gridCrossing(
        maxErrorCm: Double,
        dialMil: Double,
        distances: List<Double>,
        elevations: List<Double>,
        lowDistance: Double,
        highDistance: Double,
    ): Double {
        var low = lowDistance
        var high = highDistance
        var iteration = 0
        // 24 halvings shrink a 10 m segment to under a micrometre.
        while (iteration < CROSSING_ITERATIONS) {
            val middle = (low + high) * 0.5
            val error = gridError(dialMil, distances, elevations, middle)
            if (error <= maxErrorCm) low = middle else high = middle
            iteration += 1
        }
        // Returns the low end, which only ever moves to midpoints that tested within tolerance.
        return low
    }

    /**
     * Walks the grid band against the exact elevation callback. It returns null if the start
     * already exceeds tolerance, otherwise the band cut at the first failing point.
     */
    private fun refineWindow(
        dialMil: Double,
        computed: SpeedDropResult.Computed,
        maxErrorCm: Double,
        elevationMilAt: (Double) -> Double,
    ): Window? {
        val fromMeters = computed.validFromMeters
        val toMeters = computed.validToMeters

        // The band must start within tolerance.
        val leading = refineError(dialMil, elevationMilAt, fromMeters)
        if (leading > maxErrorCm) return null

        val span = toMeters - fromMeters
        // Four probes per 10 m makes the step a constant 2.5 m for any positive span; e.g. 200 m
        // gives 80 steps of 2.5 m.
        val sampleCount = SEGMENT_SAMPLES * (span / DISTANCE_STEP_METERS)
        val effectiveInterval = span / (if (sampleCount <= 0.0) 1.0 else sampleCount)

        var probe = fromMeters + effectiveInterval
        var previousValid = fromMeters
        var maxError = refineError(dialMil, elevationMilAt, fromMeters)

        // A failing probe bisects back toward the last passing point; passing probes advance
        // previousValid and the worst error.
        while (probe < toMeters) {
            val error = refineError(dialMil, elevationMilAt, probe)
            if (error > maxErrorCm) return Window(fromMeters, refineCrossing(maxErrorCm, dialMil, elevationMilAt, previousValid, probe), maxError)
            if (error > maxError) maxError = error
            previousValid = probe
            probe += effectiveInterval
        }
        // The loop stops before toMeters, so the far end is checked separately.
        val trailingError = refineError(dialMil, elevationMilAt, toMeters)
        if (trailingError > maxErrorCm) return Window(
            fromMeters = fromMeters,
            toMeters = refineCrossing(maxErrorCm, dialMil, elevationMilAt, previousValid, toMeters),
            maxErrorCm = maxError,
        )
        if (trailingError > maxError) maxError = trailingError
        return Window(fromMeters, toMeters, maxError)
    }

    /**
     * Same 24-step bisection as gridCrossing, but against the exact callback.
     */
    private fun refineCrossing(
        maxErrorCm: Double,
        dialMil: Double,
        elevationMilAt: (Double) -> Double,
        lowDistance: Double,
        highDistance: Double,
    ): Double {
        var low = lowDistance
        var high = highDistance
        var iteration = 0
        while (iteration < CROSSING_ITERATIONS) {
            val middle = (low + high) * 0.5
            val error = refineError(dialMil, elevationMilAt, middle)
            if (error <= maxErrorCm) low = middle else high = middle
            iteration += 1
        }
        return low
    }

    /**
     * Absolute error using the caller's elevation instead of grid interpolation.
     */
    private fun refineError(
        dialMil: Double,
        elevationMilAt: (Double) -> Double,
        distanceMeters: Double,
    ): Double {
        val elevation = elevationMilAt(distanceMeters)
        val err = errorCm(dialMil, distanceMeters, elevation)
        return abs(err)
    }

    /** Bisection iterations used to locate a crossing distance. */
    private const val CROSSING_ITERATIONS = 24
}
