/*
 * Turns an observer/target pair into one string key. Each of the eight inputs is scaled to a fixed
 * integer step, and the results are joined with "|", so inputs that round alike share a key.
 */
package com.belsaren.plugin

import kotlin.math.roundToLong

/** Composite key for the LOS cache. Rounded for float-safety. */
object LosCacheKey {
    /**
     * Degrees are rounded to 1e-5 steps, so 12.345678 becomes "1234568".
     */
    private fun deg(value: Double) = (value * 1e5).roundToLong().toString()

    /**
     * Meters keep one decimal, so 101.26 becomes "1013".
     */
    private fun meters(value: Double) = (value * 10.0).roundToLong().toString()

    fun build(
        observerLat: Double,
        observerLon: Double,
        observerHaeMeters: Double,
        observerHeightMeters: Double,
        targetLat: Double,
        targetLon: Double,
        targetHaeMeters: Double,
        targetHeightMeters: Double,
    ): String =
        arrayOf(
            deg(observerLat),
            deg(observerLon),
            meters(observerHaeMeters),
            meters(observerHeightMeters),
            deg(targetLat),
            deg(targetLon),
            meters(targetHaeMeters),
            meters(targetHeightMeters),
        ).joinToString("|")
}
