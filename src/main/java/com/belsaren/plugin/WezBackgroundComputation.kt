/*
 * Computes a hit probability for each pending target. It then writes each probability, with a
 * cache key, into that target's marker metadata on the main thread and refreshes the targets table
 * and the open fire dialog. Each pending triple holds a target, its range in meters and its
 * azimuth in degrees, and settings are looked up by target uid.
 */
package com.belsaren.plugin

import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.WezCacheKey
import com.belsaren.plugin.ballistic.tools.WezCalculator
import com.belsaren.plugin.ballistic.tools.WezSettings

/**
 * Runs [WezCalculator.calculate] for multiple targets off the UI thread.
 */
internal class WezBackgroundComputation(
    private val pending: List<Triple<OpTarget, Double, Double>>,
    private val plugin: BelsaRenPlugin,
    private val settingsByTarget: Map<String, WezSettings>,
    private val rifle: RifleParameters,
    private val weather: WeatherParameters,
    private val profileName: String,
) {
    fun execute() {
        try {
            val results =
                pending.mapNotNull { (opTarget, rangeM, azimuthDegrees) ->
                    runCatching {
                        val settings = settingsByTarget[opTarget.uid] ?: return@runCatching null
                        val wez =
                            WezCalculator.calculate(
                                rangeM,
                                rifle.muzzleVelocityMps,
                                weather.windSpeedMps,
                                settings.target,
                                settings.uncertainty,
                                plugin.wezSolutionProvider(rifle, weather, azimuthDegrees),
                            )
                        val cacheKey =
                            WezCacheKey.build(
                                profileName,
                                rifle,
                                weather,
                                settings,
                                rangeM,
                                azimuthDegrees,
                            )
                        // The probability is stored as a percentage, e.g. 0.42 becomes 42.0.
                        Triple(opTarget, cacheKey, wez.hitProbability * 100.0)
                    }.getOrNull()
                }
            plugin.runOnMainThread {
                for ((opTarget, cacheKey, valuePct) in results) {
                    opTarget.marker.setMetaString(BelsaRenPluginKt.META_WEZ_KEY, cacheKey)
                    opTarget.marker.setMetaDouble(BelsaRenPluginKt.META_WEZ_PERCENT, valuePct)
                }
                // The redraw happens only when at least one target produced a result.
                if (results.isNotEmpty()) {
                    plugin.renderOpTargetsTable()
                    plugin.openFireDialog?.refresh()
                }
            }
        } finally {
            // Cleared in finally, so the flag resets even when mapping or posting throws.
            plugin.wezComputationRunning = false
        }
    }
}
