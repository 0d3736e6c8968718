/*
 * Computes hit probabilities off the main thread for table distances missing from the cache, and
 * stores them as whole percentages in tableWezCache on the main thread. Each distance runs
 * WezCalculator.calculate with the rifle's muzzle velocity, the weather's wind speed, the
 * settings' target and uncertainty, and a solution provider for the given azimuth. The
 * wezTableComputationRunning flag is cleared in finally, even if something throws outside the
 * per-distance catch.
 */
package com.belsaren.plugin

import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.WezCacheKey
import com.belsaren.plugin.ballistic.tools.WezCalculator
import com.belsaren.plugin.ballistic.tools.WezSettings
import kotlin.math.roundToInt

internal fun BelsaRenPlugin.computeMissingTableWezInBackground(
    missing: List<Double>,
    profileName: String,
    rifle: RifleParameters,
    weather: WeatherParameters,
    azimuthDegrees: Double,
    currentSettings: WezSettings,
) {
    try {
        val results = missing.mapNotNull { distanceM ->
            // Dystanse, dla których obliczenie się nie powiodło, są pomijane
            runCatching {
                val result = WezCalculator.calculate(
                    rangeMeters = distanceM,
                    muzzleVelocityMps = rifle.muzzleVelocityMps,
                    windMps = weather.windSpeedMps,
                    target = currentSettings.target,
                    uncertainty = currentSettings.uncertainty,
                    provider = wezSolutionProvider(rifle, weather, azimuthDegrees),
                )
                val key = WezCacheKey.build(
                    profileName = profileName,
                    rifle = rifle,
                    weather = weather,
                    settings = currentSettings,
                    distanceM = distanceM,
                    azimuthDegrees = azimuthDegrees,
                )
                // A hitProbability of 0.876 gives 87.6, which is stored as 88.
                key to (result.hitProbability * 100.0).roundToInt()
            }.getOrNull()
        }
        runOnMainThread {
            // currentTab is read when the posted block runs, not when the computation started.
            updateTableWezCache(results, currentTab)
        }
    } finally {
        wezTableComputationRunning = false
    }
}

private fun BelsaRenPlugin.updateTableWezCache(
    results: List<Pair<String, Int>>,
    chartProviderTab: BcTab?,
) {
    for ((key, pct) in results) {
        tableWezCache[key] = pct
    }
    // Po przekroczeniu 120 wpisów zostaje tylko 60 ostatnich
    if (tableWezCache.size > BelsaRenPluginKt.TABLE_WEZ_CACHE_LIMIT) {
        val retained = tableWezCache.entries.toList().takeLast(60)
        tableWezCache.clear()
        for ((key, pct) in retained) {
            tableWezCache[key] = pct
        }
    }
    if (results.isNotEmpty() && chartProviderTab == BcTab.TABLES) {
        renderBallisticTables()
    }
}
