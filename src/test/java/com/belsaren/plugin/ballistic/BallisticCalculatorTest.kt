package com.belsaren.plugin.ballistic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos

class BallisticCalculatorTest {

    /**
     * Zeroed at 200 m; all other rifle values keep their defaults.
     */
    private val rifle = RifleParameters(zeroDistanceMeters = 200.0)
    private val calm = WeatherParameters(windSpeedMps = 0.0)

    private fun holdMil(distance: Double, slope: Double = 0.0) =
        BallisticCalculator.calculateTrajectory(ShotParameters(distanceMeters = distance, slopeAngleDegrees = slope), rifle, calm)

    @Test
    fun holdIsNilAtTheZeroAndGrowsUpWithDistance() {
        assertEquals(0.0, holdMil(200.0).dropMil, 0.05)
        val at400 = holdMil(400.0)
        val at800 = holdMil(800.0)
        assertTrue(at400.dropMil > 1.0)
        // Doubling the distance more than doubles the hold: drop grows faster than distance.
        assertTrue(at800.dropMil > 2.5 * at400.dropMil)
        assertTrue(at800.dropDirectionTextMRAD.startsWith("U"))
    }

    @Test
    fun pathRisesThroughTheSightLineAndFallsBackAtTheZero() {
        val path = BallisticCalculator.trajectoryProfile(
            ShotParameters(distanceMeters = 200.0), rifle, calm, sampleEveryMeters = 5.0, maxRangeMeters = 600.0
        )
        fun heightAt(m: Double) = path.first { it.distanceMeters >= m - 1e-6 }.heightAboveSightMeters
        // Starts one scope height below the line, crosses it on the way up, is back on it at the zero.
        assertEquals(-0.05, heightAt(0.0), 1e-6)
        assertTrue(heightAt(100.0) > 0.02)
        assertEquals(0.0, heightAt(200.0), 0.005)
        assertTrue(heightAt(300.0) < -0.1)
        // The hold at 600 m corrects the path's drop there (mil = m per km).
        assertEquals(holdMil(600.0).dropMil, -heightAt(600.0) / 0.6, 0.1)
    }

    @Test
    fun windageHoldsAgainstTheDrift() {
        // Spin drift and Coriolis are off, so only the wind moves the bullet sideways.
        val noSpin = AdvancedParameters(addSpinDrift = false, addCoriolisEffect = false)
        // Wind from the right pushes the bullet left: the path drifts left, the hold is to the right.
        val fromRight = WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 90.0)
        val windShot = BallisticCalculator.calculateTrajectory(ShotParameters(distanceMeters = 600.0), rifle, fromRight, noSpin)
        assertTrue(windShot.windMil > 0.5 && windShot.windDirectionTextMRAD.startsWith("R"))
        assertTrue(BallisticCalculator.trajectoryProfile(ShotParameters(distanceMeters = 600.0), rifle, fromRight, noSpin)
            .last().lateralDriftMeters < -0.3)
        // A right-hand twist drifts right: the hold is to the left.
        val spinShot = BallisticCalculator.calculateTrajectory(ShotParameters(distanceMeters = 600.0), rifle, calm,
            AdvancedParameters(addCoriolisEffect = false))
        assertTrue(spinShot.windMil < 0.0 && spinShot.windDirectionTextMRAD.startsWith("L"))
    }

    @Test
    fun slopedShotHoldsALittleLessThanTheLevelOne() {
        val level = holdMil(600.0).dropMil
        for (slope in listOf(4.0, -4.0, 10.0, -10.0)) {
            val sloped = holdMil(600.0, slope)
            assertEquals(StatusObliczenia.ROZWIAZANE, sloped.status)
            // Rifleman's rule: a little less hold than on level ground, by less than a (1 - cos) share.
            assertTrue(sloped.dropMil < level && sloped.dropMil > level * cos(Math.toRadians(slope)))
        }
    }
}
