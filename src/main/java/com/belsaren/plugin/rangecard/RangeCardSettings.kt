package com.belsaren.plugin.rangecard

/**
 * Range card settings as the dialog edits them: arcs every [arcSpacingMeters] around the axis
 * azimuth (whole degrees), the background and the export format.
 */
data class RangeCardSettings(
    val arcCount: Int,
    val arcSpacingMeters: Int,
    val axisAzimuthDegrees: Int,
    val background: RangeCardBackground,
    val format: RangeCardFormat,
) {
    /**
     * Outer radius of the card, e.g. 5 arcs at 100 m spacing gives 500 m.
     */
    val rangeMeters: Int
        get() = arcCount * arcSpacingMeters

    /**
     * Checks every rule and reports all failures together, in field order.
     */
    fun validate(): SettingsValidation {
        val errors = ArrayList<SettingsError>()
        if (arcCount !in ARC_COUNT_MIN..ARC_COUNT_MAX) errors += SettingsError.ARC_COUNT_RANGE
        if (arcSpacingMeters !in SPACING_MIN_METERS..SPACING_MAX_METERS) {
            errors += SettingsError.SPACING_RANGE
        } else if (arcSpacingMeters % SPACING_STEP_METERS != 0) {
            errors += SettingsError.SPACING_STEP
        }
        if (axisAzimuthDegrees !in 0..359) errors += SettingsError.AZIMUTH_RANGE
        return if (errors.isEmpty()) SettingsValidation.Valid(this) else SettingsValidation.Invalid(errors)
    }

    companion object {
        const val ARC_COUNT_MIN = 1
        const val ARC_COUNT_MAX = 10
        const val SPACING_MIN_METERS = 50
        const val SPACING_MAX_METERS = 1000
        /**
         * Valid settings give rangeMeters from 50 up to 10 × 1000 = 10 000 m.
         */
        const val SPACING_STEP_METERS = 50
    }
}
