package com.belsaren.plugin.kestrel

/** Снимок погоды с прибора. */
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
