package com.belsaren.plugin.ballistic.tools

import com.belsaren.plugin.ballistic.TrajectorySample

/**
 * Pure dangerous-space walk over one firing solution.
 *
 * The zone is banded by half the target height around the line of sight:
 * near/far are where the path crosses `±targetHeightMeters / 2` (rows are
 * height above the sight line) before and after the target range.
 * [Result.Unbounded] means the path stays inside the band after the target
 * up to the last integrated row.
 */
object DangerSpace {
    sealed interface Result {
        data class Bounded(
            val nearMeters: Double,
            val farMeters: Double,
            val targetDistanceMeters: Double,
        ) : Result {
            /** Relative meters from the target's own range (negative = short). */
            val toleranceNearMeters: Double get() = nearMeters - targetDistanceMeters
            val toleranceFarMeters: Double get() = farMeters - targetDistanceMeters
            val lengthMeters: Double get() = farMeters - nearMeters
        }

        data class Unbounded(
            val nearMeters: Double,
            /** Distance of the last integrated row. */
            val integratedToMeters: Double,
            val targetDistanceMeters: Double,
        ) : Result

        data object None : Result
    }

    private fun crossing(from: TrajectorySample, to: TrajectorySample, level: Double): Double? {
        val a = from.heightAboveSightMeters
        val b = to.heightAboveSightMeters
        // Counts a touch of the level only on the row it is reached, so a level that exactly
        // equals a row height is not counted twice by adjacent segments.
        val crosses = (a < level && b >= level) || (a > level && b <= level)
        if (!crosses) return null
        val denominator = b - a
        // Guards the division, although a crossing normally needs a and b to differ.
        if (kotlin.math.abs(denominator) < 1e-12) return null
        val fraction = (level - a) / denominator
        return from.distanceMeters + fraction * (to.distanceMeters - from.distanceMeters)
    }

    private fun crossings(from: TrajectorySample, to: TrajectorySample, level: Double): List<Double> =
        listOfNotNull(crossing(from, to, level), crossing(from, to, -level))

    /** Path height above the sight line at the given range, or null outside the samples. */
    private fun heightAt(samples: List<TrajectorySample>, distanceMeters: Double): Double? {
        for (i in 0 until samples.lastIndex) {
            val a = samples[i]
            val b = samples[i + 1]
            // Segments are searched in order and the first one containing the range wins, so a
            // range on a shared row uses the earlier segment.
            if (distanceMeters < a.distanceMeters || distanceMeters > b.distanceMeters) continue
            val span = b.distanceMeters - a.distanceMeters
            if (span <= 0.0) return a.heightAboveSightMeters
            val fraction = (distanceMeters - a.distanceMeters) / span
            return a.heightAboveSightMeters +
                fraction * (b.heightAboveSightMeters - a.heightAboveSightMeters)
        }
        return null
    }

    /** Latest band crossing strictly before the target range. */
    private fun walkDown(
        samples: List<TrajectorySample>,
        distanceMeters: Double,
        level: Double,
    ): Double? {
        // Scans backwards so the first hit is the crossing closest to the target.
        for (i in samples.lastIndex - 1 downTo 0) {
            val segment = samples[i]
            if (segment.distanceMeters >= distanceMeters) continue
            // Within one segment both edges may cross, so the one nearest the target is taken.
            val latest = crossings(segment, samples[i + 1], level).filter { it < distanceMeters }.maxOrNull()
            if (latest != null) return latest
        }
        return null
    }

    /**
     * Earliest band crossing strictly after the target range. Null when the
     * path stays inside the band through the last row (unbounded).
     */
    private fun walkUp(
        samples: List<TrajectorySample>,
        distanceMeters: Double,
        level: Double,
    ): Double? {
        for (i in 0 until samples.lastIndex) {
            val segment = samples[i]
            // Skips segments that end at or before the target; a segment straddling it can still
            // give a crossing past it.
            if (samples[i + 1].distanceMeters <= distanceMeters) continue
            val earliest = crossings(segment, samples[i + 1], level).filter { it > distanceMeters }.minOrNull()
            if (earliest != null) return earliest
        }
        return null
    }

    /**
     * Returns [Result.None] for invalid input or when the path is outside the
     * band at the target; the near bound defaults to 0 when no crossing
     * precedes the target.
     */
    fun compute(
        samples: List<TrajectorySample>,
        targetDistanceMeters: Double,
        targetHeightMeters: Double,
    ): Result {
        val halfHeight = targetHeightMeters / 2.0
        // A zero or negative target height, or fewer than two rows, leaves no band or segment to
        // walk.
        if (halfHeight <= 0.0 || samples.size < 2) return Result.None
        val lastDistance = samples.last().distanceMeters
        // A target beyond the last row cannot be interpolated.
        if (targetDistanceMeters <= 0.0 || targetDistanceMeters > lastDistance) return Result.None
        val targetHeight = heightAt(samples, targetDistanceMeters) ?: return Result.None
        if (kotlin.math.abs(targetHeight) > halfHeight) return Result.None

        // With no crossing before the target, the path was inside the band from the first row, so
        // near is reported as 0 m.
        val near = walkDown(samples, targetDistanceMeters, halfHeight) ?: 0.0
        val far = walkUp(samples, targetDistanceMeters, halfHeight)
        return if (far == null) {
            Result.Unbounded(
                nearMeters = near,
                integratedToMeters = lastDistance,
                targetDistanceMeters = targetDistanceMeters,
            )
        } else {
            Result.Bounded(nearMeters = near, farMeters = far, targetDistanceMeters = targetDistanceMeters)
        }
    }
}
