package com.belsaren.plugin.ballistic.tools

/**
 * The barricade result is success-shaped at the type level: `Computed` holds the
 * margins and paths, `Failed` holds the error, and no impossible state (margins with
 * an error, an error with success geometry) can be represented.
 */
sealed interface BarricadeResult {
    /**
     * Both dial values are copied through unchanged from the caller.
     */
    data class Computed(
        val passes: Boolean,
        val verticalMarginCm: Double,
        val horizontalMarginCm: Double,
        val pathHeightCm: Double,
        val pathDriftCm: Double,
        val targetDialMil: Double,
        val portDialMil: Double,
    ) : BarricadeResult

    /**
     * Fails for a non-positive port size, an empty or unordered profile, a port too close, or a
     * port at or beyond the target.
     */
    data class Failed(val reason: BarricadeError) : BarricadeResult
}
