/*
 * Checks how wind uncertainty enters the WEZ result at 600 m against a 45 × 60 cm target. Two runs
 * differ only in the wind sigma, with the same rifle, a 4 m/s wind from 90° and the plug-in's
 * shot-solution provider. The sideways spread must grow while the vertical spread stays the same.
 * Wind must be named the dominant source, and the hit chance must fall by more than 0.2.
 */
package com.belsaren.plugin.ballistic

import com.belsaren.plugin.WezShotSolutionProvider
import com.belsaren.plugin.ballistic.tools.TargetSize
import com.belsaren.plugin.ballistic.tools.WezCalculator
import com.belsaren.plugin.ballistic.tools.WezErrorSource
import com.belsaren.plugin.ballistic.tools.WezUncertainty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WezWindUncertaintyTest {

    private val rifle = RifleParameters()
    private val weather = WeatherParameters(windSpeedMps = 4.0, windDirectionDegrees = 90.0)
    private val torso = TargetSize(widthCm = 45.0, heightCm = 60.0)

    /**
     * Passes range, muzzle velocity, wind speed, target size and an uncertainty with only
     * windSigmaMps set; the provider supplies the solution for the 90° wind.
     */
    private fun wez(windSigmaMps: Double) = WezCalculator.calculate(
        600.0, rifle.muzzleVelocityMps, weather.windSpeedMps, torso,
        WezUncertainty(windSigmaMps = windSigmaMps),
        WezShotSolutionProvider(90.0, rifle, weather)
    )

    @Test
    fun windUncertaintySpreadsShotsSidewaysAndLowersTheHitChance() {
        val still = wez(0.0)
        val gusty = wez(2.0)
        // 2 m/s of wind sigma at 600 m moves a .308 by decimetres, far more than the 1 MOA group.
        assertTrue(gusty.sigmaHorizontalCm > 3 * still.sigmaHorizontalCm)
        assertTrue(gusty.sigmaHorizontalCm in 15.0..60.0)
        // Wind sigma acts only sideways, so the vertical spread matches to within 1e-9.
        assertEquals(still.sigmaVerticalCm, gusty.sigmaVerticalCm, 1e-9)
        assertEquals(WezErrorSource.WIND, gusty.dominantSource)
        assertTrue(gusty.hitProbability < still.hitProbability - 0.2)
    }
}
