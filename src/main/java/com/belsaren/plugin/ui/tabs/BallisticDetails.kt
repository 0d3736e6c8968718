/*
 * Holds summary results of one ballistic calculation; both zero distances and the transsonic and
 * subsonic distances may be null.
 */
package com.belsaren.plugin.ui.tabs

data class BallisticDetails(
    val timeOfFlightSec: Double,
    val maxOrdnanceMeters: Double,
    val maxOrdnanceDistanceMeters: Double,
    val firstZeroMeters: Double?,
    val secondZeroMeters: Double?,
    val transsonicMeters: Double?,
    val subsonicMeters: Double?,
    val totalDropCm: Double,
    val finalVelocityMps: Double,
    val finalEnergyJ: Double,
)
