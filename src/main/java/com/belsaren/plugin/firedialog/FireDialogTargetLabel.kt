package com.belsaren.plugin.firedialog

import kotlin.math.roundToInt

/**
 * Formats a target label "NAME — WEZ: 50%". Without a percentage the
 * pending label is shown instead; the localized strings are passed in.
 */
object FireDialogTargetLabel {

    fun format(
        name: String,
        wezPercent: Double?,
        wezLabel: String,
        pendingLabel: String,
    ): String {
        // roundToInt rounds half up, so 49.5 renders "50%" and 49.4 renders "49%"; only null falls
        // back to the pending label, while 0.0 renders "0%".
        val rendered = wezPercent?.let { "${it.roundToInt()}%" } ?: pendingLabel
        return "$name — $wezLabel: $rendered"
    }
}
