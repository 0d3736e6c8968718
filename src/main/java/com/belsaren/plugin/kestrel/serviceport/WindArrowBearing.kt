package com.belsaren.plugin.kestrel.serviceport

import kotlin.ranges.coerceIn

/**
 * Geometry for the live wind-arrow indicator — pure math: absolute wind bearing + the phone's
 * own heading → an arrow-layer rotation, with the tilt clamped below edge-on.
 */
object WindArrowBearing {

    /** The bearing is the direction the wind comes from. */
    const val BEARING_POINTS_AT_SOURCE = true

    /** Maximum arrow-layer tilt (degrees away from screen). */
    const val MAX_TILT_DEG = 85.0

    /**
     * The extra + FULL_CIRCLE before the second modulo is needed because Kotlin's % keeps the sign
     * of the dividend; -90 % 360 is -90.
     */
    private const val FULL_CIRCLE = 360.0

    /**
     * Compass bearing → arrow-layer rotation: the bearing turned by 180°, normalized to [0, 360).
     */
    fun arrowRotationDeg(bearingDeg: Double): Double =
        (((bearingDeg + 180.0) % FULL_CIRCLE) + FULL_CIRCLE) % FULL_CIRCLE

    /**
     * Rotation and tilt of the arrow layer, both in degrees.
     */
    data class ArrowOrientation(val rotationDeg: Double, val tiltDeg: Double)

    /** Orientation of the arrow layer for a phone [headingDeg] with screen [tiltDeg] away
     *  from the user; tilt is clamped to [0, [MAX_TILT_DEG]], and non-finite inputs
     *  (broken/absent sensor readings) degrade to 0. */
    fun arrowOrientation(bearingDeg: Double, headingDeg: Double, tiltDeg: Double): ArrowOrientation =
        ArrowOrientation(
            rotationDeg = ((arrowRotationDeg(bearingDeg) - (if (headingDeg.isFinite()) headingDeg else 0.0))
                % FULL_CIRCLE + FULL_CIRCLE) % FULL_CIRCLE,
            tiltDeg = (if (tiltDeg.isFinite()) tiltDeg else 0.0).coerceIn(0.0, MAX_TILT_DEG),
        )
}
