package com.belsaren.plugin

import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.ShotSolutionProvider

/**
 * Solves one shot at a fixed azimuth, rifle and weather, letting muzzle velocity and wind speed
 * vary per call.
 */
class WezShotSolutionProvider(
    private val azimuthDegrees: Double,
    private val rifle: RifleParameters,
    private val weather: WeatherParameters
) : ShotSolutionProvider {
    /**
     * slant is passed straight through as the shot distance; muzzle and wind replace the rifle's
     * and weather's values for this call only.
     */
    override fun solve(slant: Double, muzzle: Double, wind: Double): MilSolution {
        // copy() leaves the stored rifle and weather untouched, so repeated solves do not leak
        // inputs into each other.
        val shotRifle = rifle.copy(muzzleVelocityMps = muzzle)
        val shotWeather = weather.copy(windSpeedMps = wind)
        val traj = BallisticCalculator.calculateTrajectory(
            ShotParameters(slant, targetAzimuthDegrees = azimuthDegrees), shotRifle, shotWeather
        )
        // Only drop and wind in mils are kept from the trajectory.
        return MilSolution(traj.dropMil, traj.windMil)
    }
}
