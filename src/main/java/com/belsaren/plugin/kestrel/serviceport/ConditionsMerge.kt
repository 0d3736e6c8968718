/*
 * Chooses where merged conditions come from. A fresh LockedConditions supplies temperature,
 * pressure and humidity; otherwise the weather sample supplies every field. Wind and density
 * altitude are taken from the sample in both cases.
 */
package com.belsaren.plugin.kestrel.serviceport

import com.belsaren.plugin.kestrel.KestrelWeatherSample

object ConditionsMerge {

    /** A lock older than this is not used. */
    const val SILENCE_LIMIT_MS = 10_000L

    fun merge(
        sample: KestrelWeatherSample?,
        conditions: LockedConditions?,
        nowMs: Long,
    ): MergedConditions? {
        if (sample == null && conditions == null) return null
        // The age check is strict: at nowMs = 20_000, a lock stamped 10_000 (age exactly 10_000)
        // is still used, but one stamped 9_999 is not.
        val linkDead = conditions == null || (nowMs - conditions.timestampMs) > SILENCE_LIMIT_MS
        return if (!linkDead) {
            MergedConditions(
                temperatureC = conditions!!.temperatureC,
                pressureHpa = conditions.pressureHpa,
                humidityPercent = conditions.humidityPercent,
                // Wind and density altitude always come from the sample.
                windMps = sample?.windMps,
                windDirectionDeg = sample?.windDirectionDeg,
                densityAltitudeM = sample?.densityAltitudeM,
                origin = ConditionsOrigin.SERVICE_PORT,
            )
        } else {
            // This branch also covers a null sample with a stale lock, which yields all-null
            // fields tagged LINK.
            MergedConditions(
                temperatureC = sample?.temperatureC,
                pressureHpa = sample?.pressureHpa,
                humidityPercent = sample?.humidityPercent,
                windMps = sample?.windMps,
                windDirectionDeg = sample?.windDirectionDeg,
                densityAltitudeM = sample?.densityAltitudeM,
                origin = ConditionsOrigin.LINK,
            )
        }
    }
}
