package com.belsaren.plugin.kestrel

/** Weather snapshot from the instrument. */
data class KestrelWeatherSample(
    val windMps: Double?,
    val windDirectionDeg: Double?,
    val temperatureC: Double?,
    val humidityPercent: Double?,
    val pressureRaw: Int?,
    val pressureHpa: Double?,
    val densityAltitudeM: Double?,
    val compassUncalibrated: Boolean,
    val timestampMs: Long,
)
