package com.belsaren.plugin.firedialog

/**
 * Builds a fire dialog from reference values and a variant. Deterministic:
 * the same [FireDialogInput] + variant always yields the same lines; absent
 * elevation or windage become the `--` placeholder.
 */
object FireDialogScript {

    /** Placeholder for a reference value that is not available. */
    const val PLACEHOLDER = "--"

    /**
     * The shared call sequence (target -> range -> elevation -> wind, each
     * called by the spotter and acknowledged by the shooter) followed by the
     * lines of the chosen [variant].
     */
    fun build(input: FireDialogInput, variant: FireDialogVariant): List<FireDialogLine> {
        // Resolved once so the call and its acknowledgement always carry the same text; a null
        // elevation appears as "--" in both lines.
        val elevation = input.elevation ?: PLACEHOLDER
        val wind = input.windage ?: PLACEHOLDER
        // The order is fixed: each spotter call is immediately followed by the shooter's
        // acknowledgement, eight lines in all, and the variant's lines are always appended after
        // them.
        val lines = buildList {
            add(FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.TARGET_CALL, listOf(input.targetDescription)))
            add(FireDialogLine(Speaker.SHOOTER, FireDialogLineKey.TARGET_ACK))
            add(FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.RANGE_CALL, listOf(input.range)))
            // The target acknowledgement carries no args, while range, elevation and wind
            // acknowledgements echo the called value.
            add(FireDialogLine(Speaker.SHOOTER, FireDialogLineKey.RANGE_ACK, listOf(input.range)))
            add(FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.ELEVATION_CALL, listOf(elevation)))
            add(FireDialogLine(Speaker.SHOOTER, FireDialogLineKey.ELEVATION_ACK, listOf(elevation)))
            add(FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.WIND_CALL, listOf(wind)))
            add(FireDialogLine(Speaker.SHOOTER, FireDialogLineKey.WIND_ACK, listOf(wind)))
        }
        return lines + when (variant) {
            FireDialogVariant.CLASSIC -> listOf(
                FireDialogLine(Speaker.SHOOTER, FireDialogLineKey.SHOOTER_READY),
                FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.SPOTTER_READY),
                FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.STAND_BY),
                FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.SEND_IT),
                FireDialogLine(Speaker.NARRATOR, FireDialogLineKey.BANG),
            )
            // Reuses the resolved wind, so a missing windage yields the emphasised value line
            // "--"; this is the only line built with emphasis set.
            FireDialogVariant.SPOTTER_OWNS_WIND -> listOf(
                FireDialogLine(Speaker.SHOOTER, FireDialogLineKey.READY),
                FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.WIND_STREAM_CALL),
                FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.WIND_STREAM_VALUE, listOf(wind), emphasis = true),
                FireDialogLine(Speaker.NARRATOR, FireDialogLineKey.WIND_STREAM_NOTE),
            )
        }
    }

    /**
     * The lines after the shot.
     *
     * - Hit (`null` impact): the spotter calls the hit.
     * - Miss: the spotter calls the impact, the shooter acknowledges it and
     *   the spotter calls "send it"; when [correctedHoldText] is given, a
     *   narrator line carries the corrected hold.
     */
    fun afterShot(impactPhonetic: String?, correctedHoldText: String?): List<FireDialogLine> {
        // A null impact means a hit and returns a single line; correctedHoldText is ignored in
        // that case.
        if (impactPhonetic == null) {
            return listOf(FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.HIT))
        }
        return buildList {
            add(FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.MISS_CALL, listOf(impactPhonetic)))
            add(FireDialogLine(Speaker.SHOOTER, FireDialogLineKey.MISS_ACK, listOf(impactPhonetic)))
            add(FireDialogLine(Speaker.SPOTTER, FireDialogLineKey.SEND_IT))
            // Only null skips the narrator line; an empty string still produces a corrected-hold
            // line with an empty arg.
            if (correctedHoldText != null) {
                add(FireDialogLine(
                    Speaker.NARRATOR,
                    FireDialogLineKey.CORRECTED_HOLD,
                    listOf(correctedHoldText),
                ))
            }
        }
    }
}
