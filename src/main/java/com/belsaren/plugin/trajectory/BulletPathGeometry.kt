package com.belsaren.plugin.trajectory

import com.belsaren.plugin.ballistic.TrajectorySample
import kotlin.math.roundToInt

/**
 * Geometria toru lotu: zamienia probki balistyczne na punkty polilinii
 * z wysokoscia bezwzgledna.
 */
object BulletPathGeometry {

    /** Domyslna maksymalna liczba punktow toru po przerzedzeniu. */
    const val DEFAULT_MAX_POINTS: Int = 48

    /**
     * Per-coordinate tolerance of 5 cm used by differs, so tiny recomputation noise does not count
     * as a changed path.
     */
    private const val TOLERANCE_METERS: Double = 0.05

    /**
     * Przeksztalca probki strzelania z ukladu luf do absolutnych wysokosci mapy:
     * h(d) = muzzleAltitude + tan(elevation) * d + heightAboveSight(d).
     * Zwraca pusta liste, gdy dane wejsciowe nie sa skonczone lub zostaja
     * mniej niz dwie poprawne probki.
     */
    fun build(
        samples: List<TrajectorySample>,
        muzzleAltitudeMeters: Double,
        elevationDegrees: Double,
        maxPoints: Int = DEFAULT_MAX_POINTS,
    ): List<BulletPathPoint> {
        if (samples.isEmpty()) return emptyList()
        if (!muzzleAltitudeMeters.isFinite() || !elevationDegrees.isFinite()) return emptyList()

        // The tangent grows without bound near ±90°, so the finiteness check below rejects such
        // elevations instead of producing infinite altitudes.
        val sightSlope = Math.tan(Math.toRadians(elevationDegrees))
        if (!sightSlope.isFinite()) return emptyList()

        // A sample is dropped if any one field is non-finite; fewer than two survivors cannot form
        // a polyline.
        val finiteSamples = samples.filter {
            it.distanceMeters.isFinite() &&
                it.heightAboveSightMeters.isFinite() &&
                it.lateralDriftMeters.isFinite()
        }
        if (finiteSamples.size < 2) return emptyList()

        return thin(finiteSamples, maxPoints).map { sample ->
            BulletPathPoint(
                alongMeters = sample.distanceMeters,
                lateralMeters = sample.lateralDriftMeters,
                altitudeMeters = muzzleAltitudeMeters +
                    sample.heightAboveSightMeters +
                    sightSlope * sample.distanceMeters,
            )
        }
    }

    /** Wybiera rownomiernie rozlozone probki, zachowujac pierwsza, ostatnia i najwyzsza. */
    private fun thin(samples: List<TrajectorySample>, maxPoints: Int): List<TrajectorySample> {
        // At least two points keeps the divisor below non-zero and always keeps both ends.
        val target = maxPoints.coerceAtLeast(2)
        if (samples.size <= target) return samples
        val last = samples.size - 1
        // Example: 101 samples and target 48 give step 100/47 ≈ 2.128, so indices 0, 2, 4, 6, 9 …
        // 100; duplicates from rounding collapse in the sorted set.
        val step = last.toDouble() / (target - 1)
        val chosen = (0 until target).map { (it * step).roundToInt().coerceIn(0, last) }
            .toSortedSet()

        // Oszczedne probkowanie nie moze przypadkiem wygladzic punktu zwrotnego.
        val peak = samples.indices.maxByOrNull { samples[it].heightAboveSightMeters } ?: 0
        // The peak replaces the nearest interior index so the count stays at the target; endpoints
        // are never removed. With target 2 there is nothing to replace, so the result grows to
        // three points.
        if (peak !in chosen && peak != 0 && peak != last) {
            val replaceable = chosen.filter { it != 0 && it != last }
            replaceable.minByOrNull { kotlin.math.abs(it - peak) }?.let(chosen::remove)
            chosen.add(peak)
        }
        return chosen.map { samples[it] }
    }

    /**
     * Zwraca true, gdy listy maja rozna dlugosc albo ktorakolwiek wspolrzedna
     * odpowiadajacych sobie punktow rozni sie o wiecej niz tolerancja.
     */
    fun differs(
        first: List<BulletPathPoint>,
        second: List<BulletPathPoint>,
    ): Boolean {
        if (first.size != second.size) return true
        return first.indices.any { index ->
            val a = first[index]
            val b = second[index]
            kotlin.math.abs(a.alongMeters - b.alongMeters) > TOLERANCE_METERS ||
                kotlin.math.abs(a.lateralMeters - b.lateralMeters) > TOLERANCE_METERS ||
                kotlin.math.abs(a.altitudeMeters - b.altitudeMeters) > TOLERANCE_METERS
        }
    }
}
