package com.belsaren.plugin.ballistic.tools

import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import kotlin.math.roundToInt

/**
 * ## Klucz cache obliczenia WEZ / Pd
 *
 * Klucz obejmuje parametry broni, warunki pogodowe oraz ustawienia WEZ (`WezSettings`)
 * danego celu, wiec zmiana nadpisania WEZ na jednym celu daje nowy klucz nawet przy
 * identycznych pozostalych parametrach.
 *
 * Kazdy skladnik jest zaokraglany do stalej precyzji, dzieki czemu roznice ponizej
 * tej precyzji daja ten sam klucz. Skladniki sa laczone separatorem `|`.
 */
object WezCacheKey {
    /**
     * The text form comes from dividing a rounded Int back to Double. For example, 1.2345 at 2
     * places gives 123 / 100.0 = "1.23", and 812.4 at 0 places gives "812.0". roundToInt throws on
     * NaN, and it clamps values beyond the Int range.
     */
    private fun Double.roundToPlaces(precision: Int): String {
        var factor = 1.0
        repeat(precision) { factor *= 10.0 }
        return ((this * factor).roundToInt() / factor).toString()
    }

    /**
     * The position of each component is part of the key, so any reordering or insertion changes
     * every key. Values that differ only below the stated precision, such as 800.04 and 800.01
     * m/s, share a key.
     */
    fun build(
        profileName: String?,
        rifle: RifleParameters,
        weather: WeatherParameters,
        settings: WezSettings,
        distanceM: Double,
        azimuthDegrees: Double,
    ): String = listOf(
        profileName.orEmpty(),
        rifle.muzzleVelocityMps.roundToPlaces(1),
        rifle.ballisticCoefficient.roundToPlaces(3),
        rifle.dragModel,
        rifle.bulletWeightGrains.roundToPlaces(1),
        rifle.zeroDistanceMeters.roundToPlaces(0),
        rifle.scopeHeightMm.roundToPlaces(1),
        rifle.twistRateInches.roundToPlaces(2),
        weather.windSpeedMps.roundToPlaces(1),
        weather.windDirectionDegrees.roundToPlaces(0),
        weather.temperatureC.roundToPlaces(1),
        weather.pressureHpa.roundToPlaces(1),
        weather.humidityPercent.roundToPlaces(0),
        weather.latitudeDegrees.roundToPlaces(2),
        settings.target.widthCm.roundToPlaces(0),
        settings.target.heightCm.roundToPlaces(0),
        settings.uncertainty.groupSizeMoa.roundToPlaces(2),
        settings.uncertainty.windSigmaMps.roundToPlaces(2),
        settings.uncertainty.muzzleVelocitySigmaMps.roundToPlaces(2),
        settings.uncertainty.rangeSigmaMeters.roundToPlaces(1),
        distanceM.roundToPlaces(0),
        azimuthDegrees.roundToPlaces(0),
    ).joinToString("|")
}
