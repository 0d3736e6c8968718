package com.belsaren.plugin.rangecard

/**
 * Localized strings for the printed card; every column header and unit label comes from here, so
 * the layout holds no literal text.
 */
data class RangeCardLabels(
    val title: String,
    val op: String,
    val axisAzimuth: String,
    val rifleProfile: String,
    val weather: String,
    val columnNumber: String,
    val columnAzimuth: String,
    val columnDistance: String,
    val columnSlope: String,
    val columnDescription: String,
    val columnElevation: String,
    val columnWindage: String,
    val distanceUnit: String,
    val angleUnit: String,
    /** How many [distanceUnit]s make a metre; the card's distances are kept in metres. */
    val distancePerMeter: Double = 1.0,
)
