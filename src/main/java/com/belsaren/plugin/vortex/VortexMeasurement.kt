package com.belsaren.plugin.vortex

import kotlin.math.cos
import kotlin.math.sin

/**
 * One laser-rangefinder reading, decoded from the `{"range","direction","angle"}`
 * report. The conversion for display is [angleMil], computed, never stored.
 */
data class VortexMeasurement(
    val rangeMeters: Double,
    val azimuthDegrees: Double,
    val angleDegrees: Double,
) {

    fun angleMil(): Double = angleDegrees * DEGREE_TO_MIL
    /**
     * The angle is taken from the horizontal. For example, 100 m at 30° gives 86.6 m horizontal
     * and 50 m of height.
     */
    fun horizontalMeters(): Double = rangeMeters * cos(Math.toRadians(angleDegrees))
    fun heightDeltaMeters(): Double = rangeMeters * sin(Math.toRadians(angleDegrees))

    /** Sixteen-point compass label for the azimuth. */
    fun cardinal(): String {
        // Kotlin's % keeps the sign of the dividend, so a second wrap is needed: -10 becomes 350.
        val normalized = ((azimuthDegrees % 360) + 360) % 360
        // Each label covers 22.5°, centred on its direction, and +0.5 rounds to the nearest one.
        // For example, 350/22.5 + 0.5 = 16.06, which truncates to 16, and 16 % 16 = 0 gives "N".
        return ROSE[((normalized / 22.5) + 0.5).toInt() % ROSE.size]
    }

    companion object {
        /**
         * There are 6400 mils in a full circle, so 1° is about 17.78 mil and 45° is 800 mil.
         */
        private const val DEGREE_TO_MIL = 6400.0 / 360.0

        private val ROSE = arrayOf(
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
        )

        /**
         * Parses the JSON payload of a report in any field order. Numbers are
         * pulled by key with a regular expression. Without a `range` there is
         * no measurement; missing `direction`/`angle` default to 0.
         */
        fun fromPayload(payload: String?): VortexMeasurement? {
            if (payload.isNullOrEmpty()) return null
            val range = field(payload, "range") ?: return null
            return VortexMeasurement(
                rangeMeters = range,
                azimuthDegrees = field(payload, "direction") ?: 0.0,
                angleDegrees = field(payload, "angle") ?: 0.0,
            )
        }

        private fun field(json: String, key: String): Double? {
            // Only the first occurrence of the key is used, wherever it appears in the text. A
            // value written as a quoted string does not match and counts as missing.
            val pattern = Regex("\"$key\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)")
            val match = pattern.find(json) ?: return null
            return match.groupValues[1].toDoubleOrNull()
        }
    }
}
