package com.belsaren.plugin.kestrel.serviceport

/**
 * Last lock on service-port conditions, with the time it was taken.
 * [ConditionsMerge] uses it for up to 10 s.
 */
data class LockedConditions(
    val temperatureC: Double,
    val pressureHpa: Double,
    val humidityPercent: Double,
    val gunName: String,
    val slot: Int,
    val timestampMs: Long,
)
