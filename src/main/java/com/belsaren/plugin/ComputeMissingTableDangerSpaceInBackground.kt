/*
 * Computes danger-space results off the main thread for table distances not yet cached, then
 * merges them into tableDangerSpaceCache on the main thread and re-renders the tables if they are
 * on screen. Each result is keyed by WezCacheKey.build from the profile, rifle, weather, settings,
 * distance and azimuth. The dangerSpaceTableComputationRunning flag is cleared in finally, so a
 * throwing computation doesn't leave it set.
 */
package com.belsaren.plugin

import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.DangerSpace
import com.belsaren.plugin.ballistic.tools.WezCacheKey
import com.belsaren.plugin.ballistic.tools.WezSettings

internal fun BelsaRenPlugin.computeMissingTableDangerSpaceInBackground(
    missing: List<Double>,
    profileName: String,
    rifle: RifleParameters,
    weather: WeatherParameters,
    azimuthDegrees: Double,
    targetHeightMeters: Double,
    currentSettings: WezSettings,
) {
    try {
        val results = missing.mapNotNull { distanceM ->
            val result = computeDangerSpace(rifle, weather, distanceM, azimuthDegrees, targetHeightMeters)
                ?: return@mapNotNull null
            val key = WezCacheKey.build(
                profileName = profileName,
                rifle = rifle,
                weather = weather,
                settings = currentSettings,
                distanceM = distanceM,
                azimuthDegrees = azimuthDegrees,
            )
            key to result
        }
        runOnMainThread {
            // currentTab is read inside the posted block, so the tab shown when the block runs
            // decides whether to render.
            updateTableDangerSpaceCache(results, currentTab)
        }
    } finally {
        dangerSpaceTableComputationRunning = false
    }
}

private fun BelsaRenPlugin.updateTableDangerSpaceCache(
    results: List<Pair<String, DangerSpace.Result>>,
    chartProviderTab: BcTab?,
) {
    for ((key, result) in results) {
        tableDangerSpaceCache[key] = result
    }
    // Po przekroczeniu 120 wpisów zostaje tylko 60 ostatnich
    if (tableDangerSpaceCache.size > 120) {
        val retained = tableDangerSpaceCache.entries.toList().takeLast(60)
        tableDangerSpaceCache.clear()
        for ((key, result) in retained) {
            tableDangerSpaceCache[key] = result
        }
    }
    // Nothing is rendered when every distance failed.
    if (results.isNotEmpty() && chartProviderTab == BcTab.TABLES) {
        renderBallisticTables()
    }
}
