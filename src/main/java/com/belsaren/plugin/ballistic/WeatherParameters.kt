/*
 * Groups weather and latitude; with no arguments it gives 5 m/s wind at 90 degrees, 15 °C, 1013
 * hPa, 50% humidity and latitude 52.
 */
package com.belsaren.plugin.ballistic

data class WeatherParameters(
    val windSpeedMps: Double = 5.0,
    val windDirectionDegrees: Double = 90.0,
    val temperatureC: Double = 15.0,
    val pressureHpa: Double = 1013.0,
    val humidityPercent: Double = 50.0,
    val latitudeDegrees: Double = 52.0
)
