package com.belsaren.plugin.journal

import java.util.UUID

/**
 * One logged shot: the target, the shooter's position, the environment, the
 * rifle that shot it, the holds that were applied, and the hit/miss judgment.
 *
 * Units are part of each field name (meters, m/s, hPa, °C, mil).
 */
data class ShotLogEntry(
    /** Time the shot was logged, in milliseconds. */
    val timestampMs: Long,

    val target: Target,
    val shooter: Shooter,
    val rifle: Rifle,
    val conditions: Conditions,
    val holds: Holds,

    val id: String = UUID.randomUUID().toString(),

    /** Whether the shot was judged a hit. */
    val hit: Boolean = true,

    /** WEZ percentage, if known. */
    val wezPercent: Double? = null
) {
    /**
     * A null widthCm or heightCm means that target dimension was not recorded.
     */
    data class Target(
        val name: String,
        val mgrs: String,
        val distanceMeters: Double,
        val azimuthDegrees: Double,
        val heightAboveGroundMeters: Double,
        val widthCm: Double?,
        val heightCm: Double?,
        /** Optional uid of the target; null when not set. */
        val uid: String? = null
    )

    /**
     * A null altitudeMeters means the shooter altitude is not known.
     */
    data class Shooter(
        val mgrs: String,
        val altitudeMeters: Double?,
        val fromOp: Boolean
    )

    /** Rifle parameters recorded with the shot. */
    data class Rifle(
        val profileName: String,
        val zeroDistanceMeters: Double,
        val scopeHeightMm: Double,
        val muzzleVelocityMps: Double,
        val bulletWeightGrains: Double,
        val ballisticCoefficient: Double,
        val dragModel: String,
        val twistRateInches: Double,
        val twistDirection: String
    )

    data class Conditions(
        val windSpeedMps: Double,
        val windDirectionDegrees: Double,
        val temperatureC: Double,
        val pressureHpa: Double,
        val humidityPercent: Double,
        val latitudeDegrees: Double,
        val source: Source,
        /** Age of the environment sample used; may be null. */
        val sampleAgeMs: Long?
    ) {
        /**
         * Marks whether the conditions came from a Kestrel or were entered by hand.
         */
        enum class Source { KESTREL, MANUAL }
    }

    /**
     * The computed and correction holds are kept separate so the ballistic solution stays apart
     * from what the shooter added to it.
     */
    data class Holds(
        /** Hold from the ballistic solution, before correction. */
        val computedElevationMil: Double,
        val computedWindageMil: Double,
        /** Correction applied on top of the computed hold. */
        val correctionElevationMil: Double,
        val correctionWindageMil: Double
    ) {
        /** Computed hold plus correction. */
        val finalElevationMil: Double get() = computedElevationMil + correctionElevationMil
        /**
         * Derived on each read and never stored, so the final holds always match the computed
         * holds plus corrections. Example: computed 1.2 elevation plus a correction of -0.3 gives
         * a final hold of 0.9.
         */
        val finalWindageMil: Double get() = computedWindageMil + correctionWindageMil
    }
}
