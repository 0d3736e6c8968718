package com.belsaren.plugin.kestrel.serviceport

/**
 * Merged conditions, tagged with where the temperature, pressure and humidity
 * came from. Wind and density altitude always come from the weather sample.
 */
data class MergedConditions(
    val temperatureC: Double?,
    val pressureHpa: Double?,
    val humidityPercent: Double?,
    val windMps: Double?,
    val windDirectionDeg: Double?,
    val densityAltitudeM: Double?,
    val origin: ConditionsOrigin,
)
