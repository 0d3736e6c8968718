package com.belsaren.plugin.firedialog

import kotlin.math.abs

/**
 * Turns a miss correction into signed lateral and vertical values.
 * RIGHT and UP are positive; a zero or absent magnitude counts as no
 * correction on that axis.
 */
object MissCorrection {

    enum class Lateral { RIGHT, LEFT }

    enum class Vertical { UP, DOWN }

    data class Input(
        val lateral: Double? = null,
        val lateralSide: Lateral = Lateral.RIGHT,
        val vertical: Double? = null,
        val verticalSide: Vertical = Vertical.UP,
    )

    data class Result(
        val lateralSigned: Double,
        val verticalSigned: Double,
        val hasLateral: Boolean,
        val hasVertical: Boolean,
    ) {
        fun isEmpty(): Boolean = !hasLateral && !hasVertical
    }

    /** Signs the magnitudes of [input] by their sides. */
    fun of(input: Input): Result {
        // Magnitudes are taken as absolute values, so the side alone sets the sign: a lateral of
        // -2.0 with side LEFT gives -2.0, not +2.0.
        val lateral = abs(input.lateral ?: 0.0)
        val vertical = abs(input.vertical ?: 0.0)
        val hasLateral = lateral > 0.0
        val hasVertical = vertical > 0.0
        // An axis without correction yields exactly 0.0, whatever its side, so LEFT with a zero
        // magnitude never produces -0.0.
        val lateralSigned = if (!hasLateral) 0.0 else if (input.lateralSide == Lateral.RIGHT) lateral else -lateral
        val verticalSigned = if (!hasVertical) 0.0 else if (input.verticalSide == Vertical.UP) vertical else -vertical
        return Result(lateralSigned, verticalSigned, hasLateral, hasVertical)
    }

    /** Builds a result from values that are already signed. */
    fun ofSigned(lateralSigned: Double? = null, verticalSigned: Double? = null): Result {
        // Here the caller's sign is kept as given; null, 0.0 and -0.0 all count as no correction
        // and store 0.0.
        val hasLateral = lateralSigned != null && abs(lateralSigned) > 0.0
        val hasVertical = verticalSigned != null && abs(verticalSigned) > 0.0
        return Result(
            lateralSigned?.takeIf { hasLateral } ?: 0.0,
            verticalSigned?.takeIf { hasVertical } ?: 0.0,
            hasLateral,
            hasVertical,
        )
    }

    /**
     * Plain addition: a signed correction of -1.5 applied to 10.0 gives 8.5.
     */
    fun corrected(value: Double, correction: Double): Double = value + correction
}
