package com.belsaren.plugin.rangecard

/**
 * One row / marker of the range card. Elevation and wind settings are only
 * produced for [EntryKind.TARGET] rows (ballistics).
 */
data class RangeCardEntry(
    val designation: String,
    val kind: EntryKind,
    val azimuthDegrees: Double,
    /** Source-neutral horizontal distance in meters. */
    val distanceMeters: Double,
    /** Signed target slope angle in degrees, null when not computable. */
    val slopeDegrees: Double?,
    val description: String,
    val elevationSetting: String?,
    val windageSetting: String?
)
