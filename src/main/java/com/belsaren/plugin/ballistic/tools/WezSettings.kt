/*
 * Pairs a target size with shot uncertainty inputs and builds them from raw text through
 * fromStrings. Each blank or unparsable field falls back to the torso preset's dimensions or to
 * the default constants below.
 */
package com.belsaren.plugin.ballistic.tools

data class WezSettings(
    val target: TargetSize,
    val uncertainty: WezUncertainty
) {
    companion object {
        const val PREF_TARGET_PRESET = "pref_tools_target_preset"
        const val PREF_TARGET_WIDTH = "pref_tools_target_width"
        const val PREF_TARGET_HEIGHT = "pref_tools_target_height"
        const val PREF_GROUP_MOA = "pref_tools_group_moa"
        const val PREF_MV_SIGMA = "pref_tools_mv_sigma"
        const val PREF_RANGE_SIGMA = "pref_tools_range_sigma"
        const val PREF_WIND_SIGMA = "pref_tools_wind_sigma"
        /**
         * These defaults also supply WezUncertainty's constructor defaults, so both construction
         * paths agree.
         */
        const val DEFAULT_GROUP_MOA = 1.0
        const val DEFAULT_MV_SIGMA_MPS = 5.0
        const val DEFAULT_RANGE_SIGMA_METERS = 25.0
        const val DEFAULT_WIND_SIGMA_MPS = 2.0

        fun fromStrings(
            width: String?,
            height: String?,
            group: String?,
            wind: String?,
            mv: String?,
            range: String?
        ): WezSettings {
            // Trims and turns a comma into a dot before parsing, so " 1,5 " gives 1.5 and "abc" or
            // null gives the fallback. Zero and negative values pass through unchanged:
            // WezCalculator then skips a term whose sigma is zero or less, and a target side of
            // zero or less gives zero probability.
            fun toDoubleOr(value: String?, fallback: Double): Double =
                value?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: fallback

            // The preset is fixed here, so only the width and height fallbacks depend on it.
            val preset = TargetPreset.TORSO
            return WezSettings(
                target = TargetSize(toDoubleOr(width, preset.widthCm), toDoubleOr(height, preset.heightCm)),
                uncertainty = WezUncertainty(
                    groupSizeMoa = toDoubleOr(group, DEFAULT_GROUP_MOA),
                    windSigmaMps = toDoubleOr(wind, DEFAULT_WIND_SIGMA_MPS),
                    muzzleVelocitySigmaMps = toDoubleOr(mv, DEFAULT_MV_SIGMA_MPS),
                    rangeSigmaMeters = toDoubleOr(range, DEFAULT_RANGE_SIGMA_METERS)
                )
            )
        }
    }
}
