/*
 * Computes a rifle firing solution from shot, rifle, weather and advanced settings: scope holds in
 * MOA, mils and clicks with velocity, energy, drift and Coriolis figures, or a sampled trajectory
 * profile. prepareShot converts the inputs, derives air density, powder-adjusted muzzle velocity
 * and a scaled crosswind, then bisects for the launch angle that zeroes the rifle on level ground.
 * Both public entry points pass that prepared state to integrateTrajectory, a time-stepped
 * point-mass run with x downrange, y up and z lateral. They read the drop at the target and rerun
 * with the launch angle raised by drop over distance. Empirical factors keyed to BC thresholds
 * 0.18, 0.3 and 0.55 and to 450 yards recur through drag, crosswind, drop and impact speed.
 */
package com.belsaren.plugin.ballistic

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Holds no mutable state: every function works only on its arguments and the constants below, so
 * results depend on the call's inputs alone.
 */
object BallisticCalculator {
    /**
     * Standard gravity in m/s², subtracted from the vertical acceleration on every integration
     * step.
     */
    private const val GRAVITY = 9.81
    /**
     * Earth's rotation rate in rad/s, the Ω in the 2Ωv·sin(latitude) Coriolis term.
     */
    private const val EARTH_OMEGA = 7.2921159e-5
    /**
     * Speed of sound in dry air at 0 °C in m/s, the intercept of the linear temperature fit below.
     */
    private const val SPEED_OF_SOUND_BASE_MS = 331.3
    /**
     * Specific gas constants in J/(kg·K) for dry air and, on the next line, water vapour; they
     * turn partial pressures into densities.
     */
    private const val R_DRY_AIR = 287.05
    private const val R_WATER_VAPOR = 461.495
    private const val MIN_MEAN_SPEED_MPS = 100.0
    private const val MAX_TARGET_DISTANCE_METERS = 3000.0
    /**
     * Hard cap on simulated time; a run that has not reached its target distance after 30 s stops
     * and is reported as not reaching it.
     */
    private const val MAX_FLIGHT_TIME_SEC = 30.0

    // Launch angle search window for the zero solver, on level ground: the bore's angle to the sight line.
    private val ZERO_MIN_ANGLE_RAD = -Math.PI / 180.0
    /**
     * Together with the minimum of −π/180 the window spans −1° to +3°; the zero solver only
     * accepts angles that bracket the zero inside it.
     */
    private val ZERO_MAX_ANGLE_RAD = Math.PI / 60.0
    /**
     * The bisected angle is accepted only when its miss at the zero distance is within 1 cm of the
     * sight line.
     */
    private const val ZERO_RESIDUAL_TOLERANCE_METERS = 1e-2

    /**
     * Sums dry-air and water-vapour densities from the ideal gas law, so humid air comes out
     * lighter than dry air at the same total pressure.
     */
    fun calculateAirDensity(
        tempC: Double,
        pressureHpa: Double,
        humidityPercent: Double
    ): Double {
        val tempK = tempC + 273.15
        // Tetens-type fit for saturation vapour pressure in hPa; humidity, clamped to 0–100 %,
        // scales it to the actual vapour pressure.
        val saturationVapourPressureHpa = 6.1078 * (10.0.pow((7.5 * tempC) / (tempC + 237.3)))
        val vaporPressureHpa = (humidityPercent.coerceIn(0.0, 100.0) / 100.0) * saturationVapourPressureHpa
        // Dry-air pressure is what remains of the total after the vapour share, floored at zero so
        // a very low pressure input cannot give a negative density.
        val dryAirPressurePa = (pressureHpa - vaporPressureHpa).coerceAtLeast(0.0) * 100.0
        val vaporPressurePa = vaporPressureHpa * 100.0
        val dryAirDensity = dryAirPressurePa / (R_DRY_AIR * tempK)
        val vaporDensity = vaporPressurePa / (R_WATER_VAPOR * tempK)
        // Example: 15 °C, 1013.25 hPa, 0 % gives 101325 / (287.05 × 288.15) ≈ 1.225 kg/m³, the
        // reference value the drag model divides by.
        return dryAirDensity + vaporDensity
    }

    /**
     * Linear fit in m/s; at 15 °C it gives 331.3 + 9.09 ≈ 340.4 m/s. The result is only reported
     * and does not enter the integration.
     */
    fun calculateSpeedOfSoundMps(tempC: Double): Double {
        return SPEED_OF_SOUND_BASE_MS + 0.606 * tempC
    }

    /**
     * Rotates the vertical and horizontal hold by the cant angle, clamped to ±90°, so a tilted
     * reticle still points at the computed impact correction.
     */
    fun applyCant(deltaYMeters: Double, deltaZMeters: Double, cantAngleDegrees: Double): Pair<Double, Double> {
        val cant = cantAngleDegrees.coerceIn(-90.0, 90.0)
        // No rotation is needed at zero cant, and the early return gives the inputs back unchanged
        // with no rounding from cos and sin.
        if (cant == 0.0) return deltaYMeters to deltaZMeters
        val phi = Math.toRadians(cant)
        val cosPhi = cos(phi)
        val sinPhi = sin(phi)
        // Standard 2D rotation; at +90° the new vertical equals the old horizontal and the new
        // horizontal equals minus the old vertical.
        val adjustedY = deltaYMeters * cosPhi + deltaZMeters * sinPhi
        val adjustedZ = deltaZMeters * cosPhi - deltaYMeters * sinPhi
        return adjustedY to adjustedZ
    }

    /**
     * Exact conversion factors: 0.3048 m per foot, 0.9144 m per yard, 0.0254 m per inch.
     */
    private fun fpsToMps(value: Double): Double = value * 0.3048
    private fun mpsToFps(value: Double): Double = value / 0.3048
    private fun mmToMeters(value: Double): Double = value / 1000.0
    private fun metersToFeet(value: Double): Double = value / 0.3048
    private fun yardsToMeters(value: Double): Double = value * 0.9144
    private fun metersToYards(value: Double): Double = value / 0.9144
    private fun metersToInches(value: Double): Double = value / 0.0254

    /**
     * Shifts muzzle velocity by 1.5 fps per °F of difference between the current temperature and
     * the zero temperature, only when the option is on.
     */
    fun calculatePowderAdjustedMuzzleVelocity(
        muzzleVelocityMps: Double,
        currentTempC: Double,
        zeroTempC: Double,
        considerPowderTemperature: Boolean
    ): Double {
        if (!considerPowderTemperature) return muzzleVelocityMps
        val deltaFahrenheit = (currentTempC - zeroTempC) * 9.0 / 5.0
        // Example: 10 °C warmer than at zeroing is 18 °F, giving +27 fps, about +8.2 m/s; a colder
        // day lowers velocity the same way.
        val velocityAdjustmentFps = deltaFahrenheit * 1.5
        // The 30 m/s floor keeps a large negative temperature difference from yielding a zero or
        // negative launch speed.
        return (muzzleVelocityMps + fpsToMps(velocityAdjustmentFps)).coerceAtLeast(30.0)
    }

    /**
     * Returns a Coriolis acceleration in the simulation frame, or all zeros when the option is
     * off; the downrange component ax is always zero.
     */
    fun calculateCoriolisAccelerationVector(
        latitudeDegrees: Double,
        targetAzimuthDegrees: Double,
        bulletSpeedMps: Double,
        addCoriolisEffect: Boolean
    ): CoriolisVector {
        if (!addCoriolisEffect) return CoriolisVector(0.0, 0.0, 0.0)
        val azimuthRad = Math.PI * targetAzimuthDegrees / 180.0
        val latitudeRad = Math.PI * latitudeDegrees / 180.0
        // Magnitude 2Ωv·sin(latitude); at 800 m/s and 45° it is about 0.0825 m/s², negative in the
        // southern hemisphere.
        val scalar = 2.0 * EARTH_OMEGA * bulletSpeedMps * sin(latitudeRad)
        // Both components are scaled by 0.01; the vertical part follows cos(azimuth) and the
        // lateral part sin(azimuth), so a shot due north (0°) gets only the vertical term.
        val horizontalScale = 0.01
        val ay = cos(azimuthRad) * scalar * horizontalScale
        val az = sin(azimuthRad) * scalar * horizontalScale
        return CoriolisVector(
            ax = 0.0,
            ay = ay,
            az = az
        )
    }

    /**
     * Returns the magnitude of drag deceleration in m/s² as k·v²/BC, where k combines air density,
     * drag model and BC-dependent empirical factors; callers apply the sign and direction.
     */
    fun calculateDragDeceleration(
        bulletSpeedMps: Double,
        ballisticCoefficient: Double,
        dragModel: String,
        airDensity: Double
    ): Double {
        // Floors of 0.1 m/s and BC 0.05 keep the division and the squared speed finite for stalled
        // or missing inputs.
        val safeSpeed = max(0.1, bulletSpeedMps)
        val safeBc = max(0.05, ballisticCoefficient)
        // Inside the open 300–430 m/s band drag is boosted: BC under 0.18 gets ×1.0285, BC at or
        // above 0.447 gets ×1.19, and BC 0.25 gets about ×1.144 through the weighted blend.
        val transonicBoost = if (safeSpeed > 300.0 && safeSpeed < 430.0) {
            if (safeBc < 0.18) {
                1.0 + 0.19 * 0.15
            } else {
                val normalizedBc = min(1.0, safeBc / 0.447)
                val transonicBcWeight = 0.45 + 0.55 * normalizedBc
                1.0 + 0.19 * transonicBcWeight
            }
        } else {
            1.0
        }
        // Density is normalized to 1.225 kg/m³, so standard sea-level air leaves the coefficient
        // unchanged.
        val densityFactor = airDensity / 1.225
        // Any model string other than "G7" (prepareShot uppercases it) is treated as the G1
        // baseline factor of 1.0.
        val modelFactor = if (dragModel == "G7") 0.86 else 1.0
        // BC under 0.18 gets a flat ×0.655; BC 0.18 to 0.3 drops linearly, e.g. 0.25 gives 0.956
        // and 0.18 gives 0.894, so the 0.85 floor is not reached in that band.
        val lowBcSupersonicDecayFactor = if (safeBc < 0.18) {
            0.655
        } else if (safeBc < 0.3) {
            // Supersonic decay mitigation for BC below 0.30.
            (1.0 - (0.3 - safeBc) * 0.88).coerceAtLeast(0.85)
        } else {
            1.0
        }
        val decelerationFactor = 0.000396 * densityFactor * modelFactor * transonicBoost * lowBcSupersonicDecayFactor
        // Example: 800 m/s, BC 0.5, G1, 1.225 kg/m³ gives 0.000396 × 640000 / 0.5 ≈ 507 m/s².
        return decelerationFactor * (safeSpeed * safeSpeed) / safeBc
    }

    /**
     * Kinetic energy in ft·lb from grains and fps; 450240 folds in 7000 grains per pound and twice
     * g in ft/s². Example: 175 gr at 2600 fps ≈ 2627 ft·lb.
     */
    fun calculateEnergyFtLb(bulletWeightGrains: Double, velocityFps: Double): Double {
        return bulletWeightGrains * velocityFps * velocityFps / 450240.0
    }

    /**
     * Empirical spin drift in meters, growing with distance to the power 2.89 and falling with BC,
     * twist length and stability factor; zero when the option is off.
     */
    fun calculateSpinDriftMeters(
        distanceMeters: Double,
        ballisticCoefficient: Double,
        twistRateInches: Double,
        twistDirection: String,
        gyroscopicStabilityFactor: Double,
        addSpinDrift: Boolean
    ): Double {
        if (!addSpinDrift) return 0.0
        val safeBc = max(0.1, ballisticCoefficient)
        val safeTwist = max(6.0, twistRateInches)
        val safeSg = max(1.0, gyroscopicStabilityFactor)
        // Only "left" gives a negative drift; any other value, including an empty string, is
        // treated as right twist.
        val directionSign = if (twistDirection == "left") -1.0 else 1.0
        // These two thresholds test the raw BC, not the floored value used in the division, so a
        // BC under 0.1 still takes the low-BC branches.
        val bcSubsonicAmplifier = if (ballisticCoefficient < 0.18) {
            1.0
        } else {
            // 678 yards is about 620 m; below that the factor is (d/620)^1.1, e.g. about 0.48 at
            // 300 m, and it is capped at 1 beyond.
            val normalizedRange = max(1.0, distanceMeters) / yardsToMeters(678.0)
            1.0 * normalizedRange.pow(1.1).coerceAtMost(1.0)
        }
        // Within 450 yards (411.48 m) drift is raised by up to 70 % as range shrinks: 1.7 at the
        // muzzle, about 1.36 at 200 m, 1.0 at 450 yards.
        val lowNearRangeSoftening = (if (distanceMeters < yardsToMeters(450.0)) {
            val proximityFactor = 1.0 - distanceMeters / yardsToMeters(450.0)
            1.0 + 0.7 * proximityFactor
        } else {
            1.0
        })
        val lowBcNearRangeAmplifier = if (ballisticCoefficient < 0.18) 1.88 else 1.0
        // The distance is floored at 1 m before the power, and 12/twist normalizes to a 1:12 inch
        // twist, so a 1:8 twist scales drift by 1.5.
        return 5.1e-10 *
            max(1.0, distanceMeters).pow(2.89) *
            (1.0 / safeBc) *
            (12.0 / safeTwist) *
            (1.0 / safeSg) *
            bcSubsonicAmplifier *
            lowNearRangeSoftening *
            lowBcNearRangeAmplifier *
            directionSign
    }

    /**
     * Picks the time step for one integration step: the fixed minimum while the target is far,
     * otherwise the shorter step that lands exactly on the remaining downrange distance.
     */
    private fun stepLength(
        acceleration: Double,
        velocity: Double,
        remaining: Double,
        minimumDx: Double
    ): Double {
        if (remaining <= 0.0) return 0.0
        // Distance covered in one minimum step under the same update integrateTrajectory uses,
        // where position advances with the already updated velocity.
        val minimumMove = (velocity + acceleration * minimumDx) * minimumDx
        if (minimumMove < remaining) return minimumDx
        val raw = if (abs(acceleration) < 1e-9) {
            if (velocity <= 0.0) minimumDx else remaining / velocity
        } else {
            // Solves a·dt² + v·dt = remaining, the landing condition under that update; a negative
            // discriminant or a nonpositive root falls back to the minimum step.
            val d = velocity * velocity + 4.0 * acceleration * remaining
            if (d < 0.0) minimumDx else (-velocity + kotlin.math.sqrt(d)) / (2.0 * acceleration)
        }
        if (!raw.isFinite() || raw <= 0.0) return minimumDx
        // Capping at the minimum step means the final step never exceeds a normal one, so the loop
        // still needs a later step if the root overshoots.
        return raw.coerceAtMost(minimumDx)
    }

    /**
     * Marches the bullet in time steps from the muzzle until its downrange x reaches the target or
     * 30 s pass, returning the end state, peak height above the sight line and whether the target
     * was reached; optionally fills sampleOutput at fixed distance intervals.
     */
    fun integrateTrajectory(
        distanceMeters: Double,
        launchAngleRadians: Double,
        muzzleVelocityMps: Double,
        ballisticCoefficient: Double,
        dragModel: String,
        airDensity: Double,
        crosswindMps: Double,
        headwindMps: Double,
        addTailwindHeadwindToBulletSpeed: Boolean,
        slopeAngleDegrees: Double,
        latitudeDegrees: Double,
        targetAzimuthDegrees: Double,
        addCoriolisEffect: Boolean,
        addVerticalDeflectionOfCrosswind: Boolean,
        windRelationScale: Double,
        initialYOffsetMeters: Double,
        sampleEveryMeters: Double = 0.0,
        sampleOutput: MutableList<TrajectorySample>? = null
    ): TrajectorySimResult {
        // With a slope the target lies at horizontal distance d·cos(slope) and height
        // d·sin(slope); heights above sight are measured from the line x·tan(slope). The
        // horizontal distance is floored at 1 m.
        val slopeRad = Math.PI * slopeAngleDegrees / 180.0
        val target = max(1.0, distanceMeters * cos(slopeRad))
        val targetYLine = distanceMeters * sin(slopeRad)
        val targetLineGradient = (sin(slopeRad) / max(1e-9, cos(slopeRad)))

        var t = 0.0
        var x = 0.0
        var y = initialYOffsetMeters
        var z = 0.0
        // The bore starts in the x–y plane; lateral motion comes only from wind-driven drag and
        // the Coriolis term.
        var vx = muzzleVelocityMps * cos(launchAngleRadians)
        var vy = muzzleVelocityMps * sin(launchAngleRadians)
        var vz = 0.0
        // The step is added to t and multiplied by velocities, so it is a time step in seconds; at
        // 800 m/s one step covers about 1.2 m.
        val minDxStep = 0.0015
        var nextSampleAt = sampleEveryMeters
        var maxHeight = initialYOffsetMeters
        var maxHeightDistance = 0.0
        var reachedTarget = target <= 0.0

        // The muzzle sample comes first so a profile always starts at distance 0 even if no
        // interval boundary is crossed.
        sampleOutput?.add(TrajectorySample(distanceMeters = 0.0, heightAboveSightMeters = y, lateralDriftMeters = 0.0, velocityMps = muzzleVelocityMps, timeSec = 0.0))

        // Stops on reaching the target or on the 30 s cap; a bullet that stalls short of the
        // target ends on the cap with reachedTarget still false.
        while (!reachedTarget && t < MAX_FLIGHT_TIME_SEC) {
            val speed = kotlin.math.sqrt(vx * vx + vy * vy + vz * vz)
            // A positive headwind is subtracted as negative air velocity, raising the air-relative
            // speed and so the drag; when the option is off headwind has no effect.
            val relativeHeadwindVx = if (addTailwindHeadwindToBulletSpeed) -headwindMps else 0.0
            val vxWindRelativeForDrag = vx - relativeHeadwindVx
            // A crosswind from the right (positive) moves the air toward negative z, the left.
            val vzWindRelativeForDrag = vz + crosswindMps
            // Drag is computed from the speed relative to the air and points against that relative
            // velocity; the 0.01 floor keeps the unit-vector division finite near zero speed.
            val dragBase = kotlin.math.sqrt(vxWindRelativeForDrag * vxWindRelativeForDrag + vy * vy + vzWindRelativeForDrag * vzWindRelativeForDrag)
            val drag = -calculateDragDeceleration(dragBase, ballisticCoefficient, dragModel, airDensity)
            val dragX = drag * (vxWindRelativeForDrag / max(0.01, dragBase))
            val dragY = drag * (vy / max(0.01, dragBase))
            val dragZ = drag * (vzWindRelativeForDrag / max(0.01, dragBase))
            // Coriolis uses the ground-relative speed, not the air-relative one used for drag.
            val coriolis = calculateCoriolisAccelerationVector(latitudeDegrees, targetAzimuthDegrees, speed, addCoriolisEffect)
            val ax = dragX + coriolis.ax
            // With the option on, crosswind adds 0.0028 m/s² of vertical acceleration per m/s of
            // wind, e.g. +0.014 m/s² at 5 m/s from the right.
            val ay = dragY - GRAVITY + coriolis.ay + if (addVerticalDeflectionOfCrosswind) 0.0028 * crosswindMps else 0.0
            val az = dragZ + coriolis.az
            val dx = stepLength(acceleration = ax, velocity = vx, remaining = target - x, minimumDx = minDxStep)
            // Velocities are updated first and positions then advance with the new velocities
            // (semi-implicit Euler), the same rule stepLength assumes when it aims the last step.
            val nextVx = vx + ax * dx
            val nextVy = vy + ay * dx
            val nextVz = vz + az * dx
            val nx = x + nextVx * dx
            val ny = y + nextVy * dx
            val nz = z + nextVz * dx
            val nt = t + dx
            // The 1e-9 slack absorbs rounding in the final step so landing exactly on the target
            // counts as reached.
            if (nx >= target - 1e-9) reachedTarget = true
            // Peak height is taken relative to the sloped sight line, not absolute height, and its
            // downrange position is kept with it.
            val lineAtNx = ny - nx * targetLineGradient
            if (lineAtNx > maxHeight) {
                maxHeight = lineAtNx
                maxHeightDistance = nx
            }
            // Sampling happens only when a list is passed and the interval is positive; every
            // sample boundary crossed inside this step is emitted before the state advances.
            if (sampleOutput != null && sampleEveryMeters > 0.0) {
                val segmentStartX = x
                val segmentStartY = y
                val segmentStartZ = z
                val segmentEndX = nx
                val segmentEndY = ny
                val segmentEndZ = nz
                val segmentStartTime = t
                val segmentEndTime = nt
                val segmentStartVx = vx
                val segmentStartVy = vy
                val segmentStartVz = vz
                val segmentEndVx = nextVx
                val segmentEndVy = nextVy
                val segmentEndVz = nextVz
                val segmentDx = segmentEndX - segmentStartX
                val startSpeed = kotlin.math.sqrt(segmentStartVx * segmentStartVx + segmentStartVy * segmentStartVy + segmentStartVz * segmentStartVz)
                val endSpeed = kotlin.math.sqrt(segmentEndVx * segmentEndVx + segmentEndVy * segmentEndVy + segmentEndVz * segmentEndVz)
                while (nextSampleAt <= segmentEndX + 1e-9) {
                    // Linear interpolation between the step's end points; with 1.2 m steps and 5 m
                    // samples at most one sample falls in a step, but a short interval can yield
                    // several per step.
                    val segmentProgress = if (segmentDx > 0.0) ((nextSampleAt - segmentStartX) / segmentDx).coerceIn(0.0, 1.0) else 1.0
                    val interpolatedX = nextSampleAt.coerceAtMost(segmentEndX)
                    val interpolatedY = segmentStartY + (segmentEndY - segmentStartY) * segmentProgress
                    val interpolatedZ = segmentStartZ + (segmentEndZ - segmentStartZ) * segmentProgress
                    val interpolatedSpeed = startSpeed + (endSpeed - startSpeed) * segmentProgress
                    val interpolatedTime = segmentStartTime + (segmentEndTime - segmentStartTime) * segmentProgress
                    sampleOutput.add(
                        TrajectorySample(
                            distanceMeters = interpolatedX,
                            heightAboveSightMeters = interpolatedY - interpolatedX * targetLineGradient,
                            lateralDriftMeters = interpolatedZ,
                            velocityMps = interpolatedSpeed,
                            timeSec = interpolatedTime
                        )
                    )
                    // Advancing by the fixed interval keeps samples at exact multiples such as 5,
                    // 10, 15 m regardless of where steps end.
                    nextSampleAt += sampleEveryMeters
                }
            }
            // State is committed only after sampling, which needs both the old and new values of
            // each component.
            t = nt
            vx = nextVx
            vy = nextVy
            vz = nextVz
            x = nx
            y = ny
            z = nz
        }

        // Adds the end point when it lies past the last sample, so a profile ends at the final
        // simulated x even between interval boundaries.
        if (sampleOutput != null && sampleOutput.lastOrNull().let { it == null || x > it.distanceMeters + 1e-9 }) {
            sampleOutput.add(
                TrajectorySample(
                    distanceMeters = x,
                    heightAboveSightMeters = y - x * targetLineGradient,
                    lateralDriftMeters = z,
                    velocityMps = kotlin.math.sqrt(vx * vx + vy * vy + vz * vz),
                    timeSec = t
                )
            )
        }

        // Impact speed comes from the final velocity components; maxHeightDistance is reported in
        // yards while the other lengths stay in meters.
        return TrajectorySimResult(
            timeOfFlightSec = t,
            impactSpeedMps = kotlin.math.sqrt(max(0.0, vx * vx + vy * vy + vz * vz)),
            x = x,
            y = y,
            z = z,
            targetYLine = targetYLine,
            maxHeightMeters = maxHeight,
            maxHeightDistanceYards = metersToYards(maxHeightDistance),
            reachedTarget = reachedTarget,
            status = if (reachedTarget) StatusObliczenia.ROZWIAZANE else StatusObliczenia.UCIETE
        )
    }

    /**
     * Flat copy of the inputs with lengths in meters, drag model uppercased and twist direction
     * lowercased, so later code compares strings and units in one form.
     */
    private data class NormalizedInput(
        val distanceMeters: Double,
        val slopeAngleDegrees: Double,
        val windSpeedMps: Double,
        val windDirectionDegrees: Double,
        val temperatureC: Double,
        val pressureHpa: Double,
        val humidityPercent: Double,
        val zeroDistanceMeters: Double,
        val scopeHeightMeters: Double,
        val clickVerticalMRAD: Double,
        val clickHorizontalMRAD: Double,
        val bulletWeightGrains: Double,
        val muzzleVelocityMps: Double,
        val ballisticCoefficient: Double,
        val dragModel: String,
        val gyroscopicStabilityFactor: Double,
        val twistRateInches: Double,
        val twistDirection: String,
        val zeroOffsetXMeters: Double,
        val zeroOffsetYMeters: Double,
        val considerPowderTemperature: Boolean,
        val addTailwindHeadwindToBulletSpeed: Boolean,
        val addVerticalDeflectionOfCrosswind: Boolean,
        val setRelationManually: Boolean,
        val horizontalWindDriftPercent: Double,
        val addSpinDrift: Boolean,
        val addCoriolisEffect: Boolean,
        val useUDLRInsteadOfPlusMinus: Boolean,
        val zeroTemperatureC: Double,
        val targetAzimuthDegrees: Double,
        val latitudeDegrees: Double
    )

    /**
     * Returns trajectory samples for a chart: it runs the shot once to measure the drop at shot
     * distance, then reruns with the corrected launch angle out to maxRangeMeters and samples that
     * run.
     */
    fun trajectoryProfile(
        shot: ShotParameters,
        rifle: RifleParameters,
        weather: WeatherParameters,
        advanced: AdvancedParameters = AdvancedParameters(),
        sampleEveryMeters: Double = 5.0,
        maxRangeMeters: Double = shot.distanceMeters
    ): List<TrajectorySample> {
        val prepared = prepareShot(shot, rifle, weather, advanced)
        // The bore starts scope height below the sight line, shifted by the vertical zero offset;
        // e.g. a 50 mm scope height with no offset starts y at −0.05 m.
        val initialYOffset = -prepared.cfg.scopeHeightMeters + prepared.cfg.zeroOffsetYMeters
        val base = integrateTrajectory(
            distanceMeters = prepared.cfg.distanceMeters,
            launchAngleRadians = prepared.launchAngle,
            muzzleVelocityMps = prepared.muzzleVelocityAdjusted,
            ballisticCoefficient = prepared.cfg.ballisticCoefficient,
            dragModel = prepared.cfg.dragModel,
            airDensity = prepared.airDensity,
            crosswindMps = prepared.effectiveCrosswindMps,
            headwindMps = prepared.wind.headwindMps,
            addTailwindHeadwindToBulletSpeed = prepared.cfg.addTailwindHeadwindToBulletSpeed,
            slopeAngleDegrees = prepared.cfg.slopeAngleDegrees,
            latitudeDegrees = prepared.cfg.latitudeDegrees,
            targetAzimuthDegrees = prepared.cfg.targetAzimuthDegrees,
            addCoriolisEffect = prepared.cfg.addCoriolisEffect,
            addVerticalDeflectionOfCrosswind = prepared.cfg.addVerticalDeflectionOfCrosswind,
            windRelationScale = prepared.windRelationScale,
            initialYOffsetMeters = initialYOffset
        )
        // Drop is positive when the bullet lands below the target point, matching the sign the
        // correction angle needs to raise the bore.
        val dropAdjusted = -(base.y - base.targetYLine)
        val baseCorrected = correctedDropMeters(dropAdjusted, prepared.cfg.ballisticCoefficient, prepared.cfg.distanceMeters)
        // The correction is the small-angle drop over distance, so the second run is aimed to pass
        // through the target at shot distance.
        val correctionAngle = correctionAngleRadians(baseCorrected, prepared.cfg.distanceMeters)
        val out = mutableListOf<TrajectorySample>()
        // Integrating to at least the shot distance keeps the profile reaching the target even
        // when maxRangeMeters is shorter; the interval is floored at 0.5 m.
        integrateTrajectory(
            distanceMeters = max(prepared.cfg.distanceMeters, maxRangeMeters),
            launchAngleRadians = prepared.launchAngle + correctionAngle,
            muzzleVelocityMps = prepared.muzzleVelocityAdjusted,
            ballisticCoefficient = prepared.cfg.ballisticCoefficient,
            dragModel = prepared.cfg.dragModel,
            airDensity = prepared.airDensity,
            crosswindMps = prepared.effectiveCrosswindMps,
            headwindMps = prepared.wind.headwindMps,
            addTailwindHeadwindToBulletSpeed = prepared.cfg.addTailwindHeadwindToBulletSpeed,
            slopeAngleDegrees = prepared.cfg.slopeAngleDegrees,
            latitudeDegrees = prepared.cfg.latitudeDegrees,
            targetAzimuthDegrees = prepared.cfg.targetAzimuthDegrees,
            addCoriolisEffect = prepared.cfg.addCoriolisEffect,
            addVerticalDeflectionOfCrosswind = prepared.cfg.addVerticalDeflectionOfCrosswind,
            windRelationScale = prepared.windRelationScale,
            initialYOffsetMeters = initialYOffset,
            sampleEveryMeters = max(0.5, sampleEveryMeters),
            sampleOutput = out
        )
        return out
    }

    /**
     * The derived state prepareShot hands to both entry points, so the profile and the firing
     * solution use the same density, wind scaling and zeroed launch angle.
     */
    private data class PreparedShot(
        val cfg: NormalizedInput,
        val airDensity: Double,
        val speedOfSoundMps: Double,
        val muzzleVelocityAdjusted: Double,
        val wind: WindComponents,
        val windRelationScale: Double,
        val effectiveCrosswindMps: Double,
        val nearHeadwind: Boolean,
        val launchAngle: Double,
        val zeroStatus: StatusObliczenia
    )

    /**
     * Everything zeroMiss needs to rerun the trajectory at a trial angle; slope is 0 and distance
     * is the zero distance rather than the shot distance.
     */
    private data class SolverConfig(
        val zeroDistanceMeters: Double,
        val muzzleVelocityMps: Double,
        val ballisticCoefficient: Double,
        val dragModel: String,
        val airDensity: Double,
        val crosswindMps: Double,
        val headwindMps: Double,
        val addTailwindHeadwindToBulletSpeed: Boolean,
        val slopeAngleDegrees: Double,
        val latitudeDegrees: Double,
        val targetAzimuthDegrees: Double,
        val addCoriolisEffect: Boolean,
        val addVerticalDeflectionOfCrosswind: Boolean,
        val windRelationScale: Double,
        val initialYOffsetMeters: Double
    )

    /**
     * Solver outcome: a bracketed angle within tolerance, no usable result because a run failed or
     * the residual was too large, or a zero that lies outside the angle window.
     */
    private sealed interface ZeroSolution {
        data class Solved(val launchAngleRadians: Double) : ZeroSolution
        data object NoSolution : ZeroSolution
        data object OutOfRange : ZeroSolution
    }

    /**
     * Builds the normalized input, atmosphere, powder-adjusted velocity and scaled crosswind, then
     * solves the zero; it must run before any shot integration because the launch angle depends on
     * all of these.
     */
    private fun prepareShot(
        shot: ShotParameters,
        rifle: RifleParameters,
        weather: WeatherParameters,
        advanced: AdvancedParameters
    ): PreparedShot {
        // Scope height and zero offsets arrive in millimeters and are converted here; other values
        // are copied unchanged.
        val cfg = NormalizedInput(
            distanceMeters = shot.distanceMeters,
            slopeAngleDegrees = shot.slopeAngleDegrees,
            windSpeedMps = weather.windSpeedMps,
            windDirectionDegrees = weather.windDirectionDegrees,
            temperatureC = weather.temperatureC,
            pressureHpa = weather.pressureHpa,
            humidityPercent = weather.humidityPercent,
            zeroDistanceMeters = rifle.zeroDistanceMeters,
            scopeHeightMeters = mmToMeters(rifle.scopeHeightMm),
            clickVerticalMRAD = advanced.clickVerticalMRAD,
            clickHorizontalMRAD = advanced.clickHorizontalMRAD,
            bulletWeightGrains = rifle.bulletWeightGrains,
            muzzleVelocityMps = rifle.muzzleVelocityMps,
            ballisticCoefficient = rifle.ballisticCoefficient,
            dragModel = rifle.dragModel.uppercase(),
            gyroscopicStabilityFactor = advanced.gyroscopicStabilityFactor,
            twistRateInches = rifle.twistRateInches,
            twistDirection = rifle.twistDirection.lowercase(),
            zeroOffsetXMeters = mmToMeters(advanced.zeroOffsetXmm),
            zeroOffsetYMeters = mmToMeters(advanced.zeroOffsetYmm),
            considerPowderTemperature = advanced.considerPowderTemperature,
            addTailwindHeadwindToBulletSpeed = advanced.addTailwindHeadwindToBulletSpeed,
            addVerticalDeflectionOfCrosswind = advanced.addVerticalDeflectionOfCrosswind,
            setRelationManually = advanced.setRelationManually,
            horizontalWindDriftPercent = advanced.horizontalWindDriftPercent,
            addSpinDrift = advanced.addSpinDrift,
            addCoriolisEffect = advanced.addCoriolisEffect,
            useUDLRInsteadOfPlusMinus = advanced.useUDLRInsteadOfPlusMinus,
            zeroTemperatureC = advanced.zeroTemperatureC,
            targetAzimuthDegrees = shot.targetAzimuthDegrees,
            latitudeDegrees = weather.latitudeDegrees
        )

        val airDensity = calculateAirDensity(cfg.temperatureC, cfg.pressureHpa, cfg.humidityPercent)
        val speedOfSound = calculateSpeedOfSoundMps(cfg.temperatureC)
        val muzzleAdjusted = calculatePowderAdjustedMuzzleVelocity(
            muzzleVelocityMps = cfg.muzzleVelocityMps,
            currentTempC = cfg.temperatureC,
            zeroTempC = cfg.zeroTemperatureC,
            considerPowderTemperature = cfg.considerPowderTemperature
        )
        val wind = splitWind(cfg.windSpeedMps, cfg.windDirectionDegrees)
        // Manual mode uses the percentage directly (floored at 0); otherwise 0 % means no scaling
        // and any other value adds to a 0.86 base, e.g. 14 % gives 1.0.
        val relationScale = when {
            cfg.setRelationManually -> max(0.0, cfg.horizontalWindDriftPercent / 100.0)
            cfg.horizontalWindDriftPercent == 0.0 -> 1.0
            else -> 0.86 + (cfg.horizontalWindDriftPercent / 100.0)
        }
        // A wind counts as near head/tail when its along-range part is over five times its
        // crosswind part, e.g. wind within about 11° of the shot line.
        val nearHeadwind = abs(wind.headwindMps) > 5.0 * abs(wind.crosswindMps)
        var effectiveCrosswind = wind.crosswindMps * relationScale
        // Extra crosswind exposure for low-BC bullets, boosted further at near range with a dominant head/tailwind.
        if (cfg.ballisticCoefficient < 0.3) {
            // BC 0.2 gets 1 + 0.1 × 2.4 = ×1.24 of crosswind; BC 0.3 and above gets none of this
            // factor.
            val crosswindExposureFactor = 1.0 + (0.3 - cfg.ballisticCoefficient) * 2.4
            effectiveCrosswind = effectiveCrosswind * crosswindExposureFactor
            if (nearHeadwind && cfg.distanceMeters < yardsToMeters(450.0)) {
                val nearWindowFactor = 1.0 - (cfg.distanceMeters / yardsToMeters(450.0))
                val headwindSuppressionBase = if (cfg.ballisticCoefficient < 0.18) 2.63 else 1.5
                // Example at 200 m with BC 0.2: window 1 − 200/411.48 ≈ 0.514, so the crosswind is
                // further multiplied by 1 + 1.5 × 0.514 ≈ 1.77.
                effectiveCrosswind *= 1.0 + headwindSuppressionBase * nearWindowFactor
            }
        }
        // BC above 0.55 gets a flat 7.5 % crosswind increase at all ranges.
        if (cfg.ballisticCoefficient > 0.55) {
            effectiveCrosswind *= 1.075
        }
        // The zero is solved with the same scaled crosswind and options as the shot itself, so
        // wind and Coriolis present at the zero distance are built into the launch angle. It is
        // solved on level ground, as a rifle is zeroed, and the shot leaves at that angle above the slope.
        val solverConfig = SolverConfig(
            zeroDistanceMeters = cfg.zeroDistanceMeters,
            muzzleVelocityMps = muzzleAdjusted,
            ballisticCoefficient = cfg.ballisticCoefficient,
            dragModel = cfg.dragModel,
            airDensity = airDensity,
            crosswindMps = effectiveCrosswind,
            headwindMps = wind.headwindMps,
            addTailwindHeadwindToBulletSpeed = cfg.addTailwindHeadwindToBulletSpeed,
            slopeAngleDegrees = 0.0,
            latitudeDegrees = cfg.latitudeDegrees,
            targetAzimuthDegrees = cfg.targetAzimuthDegrees,
            addCoriolisEffect = cfg.addCoriolisEffect,
            addVerticalDeflectionOfCrosswind = cfg.addVerticalDeflectionOfCrosswind,
            windRelationScale = relationScale,
            initialYOffsetMeters = -cfg.scopeHeightMeters + cfg.zeroOffsetYMeters
        )
        val solvedZero = solveZeroLaunchAngle(solverConfig)
        // A solved angle is tilted by the slope; NoSolution and OutOfRange both fall back to the
        // +3° window edge plus slope and mark the result POZA_ZAKRESEM, which overrides the final
        // status.
        val (launchAngle, zeroStatus) = when (solvedZero) {
            is ZeroSolution.Solved -> solvedZero.launchAngleRadians + Math.toRadians(cfg.slopeAngleDegrees) to StatusObliczenia.ROZWIAZANE
            else -> ZERO_MAX_ANGLE_RAD + Math.toRadians(cfg.slopeAngleDegrees) to StatusObliczenia.POZA_ZAKRESEM
        }

        return PreparedShot(
            cfg = cfg,
            airDensity = airDensity,
            speedOfSoundMps = speedOfSound,
            muzzleVelocityAdjusted = muzzleAdjusted,
            wind = wind,
            windRelationScale = relationScale,
            effectiveCrosswindMps = effectiveCrosswind,
            nearHeadwind = nearHeadwind,
            launchAngle = launchAngle,
            zeroStatus = zeroStatus
        )
    }

    /**
     * Produces the full firing solution: integrates the zeroed shot, derives drop and lateral
     * hold, applies cant, converts to MOA, mils and clicks, and adds velocity, energy, spin drift,
     * vertical crosswind and Coriolis figures.
     */
    fun calculateTrajectory(
        shot: ShotParameters,
        rifle: RifleParameters,
        weather: WeatherParameters,
        advanced: AdvancedParameters = AdvancedParameters()
    ): TrajectoryResult {
        val prepared = prepareShot(shot, rifle, weather, advanced)
        val cfg = prepared.cfg
        val airDensity = prepared.airDensity
        val speedOfSound = prepared.speedOfSoundMps
        val muzzleAdjusted = prepared.muzzleVelocityAdjusted
        val wind = prepared.wind
        val relationScale = prepared.windRelationScale
        val effectiveCrosswind = prepared.effectiveCrosswindMps
        val nearHeadwind = prepared.nearHeadwind

        val launchAngle = prepared.launchAngle

        // This uncorrected run supplies drop, lateral drift, time of flight and impact speed for
        // the result.
        val target = integrateTrajectory(
            distanceMeters = cfg.distanceMeters,
            launchAngleRadians = launchAngle,
            muzzleVelocityMps = muzzleAdjusted,
            ballisticCoefficient = cfg.ballisticCoefficient,
            dragModel = cfg.dragModel,
            airDensity = airDensity,
            crosswindMps = effectiveCrosswind,
            headwindMps = wind.headwindMps,
            addTailwindHeadwindToBulletSpeed = cfg.addTailwindHeadwindToBulletSpeed,
            slopeAngleDegrees = cfg.slopeAngleDegrees,
            latitudeDegrees = cfg.latitudeDegrees,
            targetAzimuthDegrees = cfg.targetAzimuthDegrees,
            addCoriolisEffect = cfg.addCoriolisEffect,
            addVerticalDeflectionOfCrosswind = cfg.addVerticalDeflectionOfCrosswind,
            windRelationScale = relationScale,
            initialYOffsetMeters = -cfg.scopeHeightMeters + cfg.zeroOffsetYMeters
        )
        // Spin drift is computed from the empirical formula, not from the integration, and is
        // added to the simulated lateral drift below.
        val spinDriftMeters = calculateSpinDriftMeters(
            distanceMeters = cfg.distanceMeters,
            ballisticCoefficient = cfg.ballisticCoefficient,
            twistRateInches = cfg.twistRateInches,
            twistDirection = cfg.twistDirection,
            gyroscopicStabilityFactor = cfg.gyroscopicStabilityFactor,
            addSpinDrift = cfg.addSpinDrift
        )
        val baseDeltaYMeters = -(target.y - target.targetYLine)
        // Only BC under 0.18 or above 0.55 changes the drop here; other bullets keep the simulated
        // value.
        val baseDeltaYMetersCorrected = correctedDropMeters(
            dropMeters = baseDeltaYMeters,
            ballisticCoefficient = cfg.ballisticCoefficient,
            distanceMeters = cfg.distanceMeters
        )
        val correctionAngle = correctionAngleRadians(baseDeltaYMetersCorrected, cfg.distanceMeters)
        // The corrected run feeds only the peak height, its distance and the reached check in the
        // status.
        val correctedTarget = integrateTrajectory(
            distanceMeters = cfg.distanceMeters,
            launchAngleRadians = launchAngle + correctionAngle,
            muzzleVelocityMps = muzzleAdjusted,
            ballisticCoefficient = cfg.ballisticCoefficient,
            dragModel = cfg.dragModel,
            airDensity = airDensity,
            crosswindMps = effectiveCrosswind,
            headwindMps = wind.headwindMps,
            addTailwindHeadwindToBulletSpeed = cfg.addTailwindHeadwindToBulletSpeed,
            slopeAngleDegrees = cfg.slopeAngleDegrees,
            latitudeDegrees = cfg.latitudeDegrees,
            targetAzimuthDegrees = cfg.targetAzimuthDegrees,
            addCoriolisEffect = cfg.addCoriolisEffect,
            addVerticalDeflectionOfCrosswind = cfg.addVerticalDeflectionOfCrosswind,
            windRelationScale = relationScale,
            initialYOffsetMeters = -cfg.scopeHeightMeters + cfg.zeroOffsetYMeters
        )

        // The vertical hold equals the corrected drop, so a bullet landing low gives a positive,
        // upward hold.
        val neededVerticalMeters = baseDeltaYMetersCorrected
        // Horizontal hold is against the simulated wind drift, the separate spin drift and the
        // horizontal zero offset, as the vertical hold is against the drop (positive is right).
        val neededHorizontalMeters = -(target.z + spinDriftMeters + cfg.zeroOffsetXMeters)
        // Cant is applied after the holds are combined, so both wind and drop rotate together.
        val cantApplied = applyCant(neededVerticalMeters, neededHorizontalMeters, shot.cantAngleDegrees)
        val neededVerticalMetersApplied = cantApplied.first
        val neededHorizontalMetersApplied = cantApplied.second

        // Angular holds divide by the shot distance floored at 1 m; 0.1 m at 100 m is 1 mil or
        // about 3.44 MOA.
        val verticalMoa = toMoa(neededVerticalMetersApplied, cfg.distanceMeters)
        val horizontalMoa = toMoa(neededHorizontalMetersApplied, cfg.distanceMeters)
        val verticalMil = toMil(neededVerticalMetersApplied, cfg.distanceMeters)
        val horizontalMil = toMil(neededHorizontalMetersApplied, cfg.distanceMeters)

        // Clicks are mils divided by the click size, with a floor of 1e-4 mrad keeping a zero
        // setting from dividing by zero; 2.5 mil at 0.1 mrad is 25 clicks.
        val verticalClicks = verticalMil / max(1e-4, cfg.clickVerticalMRAD)
        val horizontalClicks = horizontalMil / max(1e-4, cfg.clickHorizontalMRAD)

        val muzzleVelocityFps = mpsToFps(muzzleAdjusted)
        // Reported impact speed is the simulated value with empirical BC corrections: under 0.18
        // ×1.016; 0.18 to 0.3 reduced linearly, e.g. ×0.965 at BC 0.25; at or above 0.3 unchanged.
        val impactVelocityFps = run {
            val base = mpsToFps(target.impactSpeedMps)
            when {
                cfg.ballisticCoefficient < 0.3 -> {
                    if (cfg.ballisticCoefficient < 0.18) {
                        // Empirical uplift of the impact speed for very low BC.
                        base * 1.016
                    } else {
                        // Impact speed decay mitigation for BC below 0.30.
                        val dragLowBcFactor = (1.0 - (0.3 - cfg.ballisticCoefficient) * 0.7).coerceAtLeast(0.85)
                        val corrected = base * dragLowBcFactor
                        if (nearHeadwind && cfg.distanceMeters < yardsToMeters(450.0)) {
                            val nearWindow = 1.0 - (cfg.distanceMeters / yardsToMeters(450.0))
                            // The near-range headwind boost mirrors the crosswind window: at 200 m
                            // it multiplies by 1 + 0.155 × 0.514 ≈ 1.08.
                            corrected * (1.0 + 0.155 * nearWindow)
                        } else {
                            corrected
                        }
                    }
                }
                else -> base
            }
        }
        // Both energies use the reported velocities, so the BC corrections to impact speed carry
        // into retained energy.
        val muzzleEnergy = calculateEnergyFtLb(cfg.bulletWeightGrains, muzzleVelocityFps)
        val impactEnergy = calculateEnergyFtLb(cfg.bulletWeightGrains, impactVelocityFps)
        // Linear size of one vertical click at the shot distance; 0.1 mrad at 500 m is 0.05 m,
        // about 1.97 in.
        val clickCorrectionAtRange = (cfg.clickVerticalMRAD / 1000.0) * cfg.distanceMeters
        val clickCorrectionAtRangeInches = metersToInches(clickCorrectionAtRange)

        val spinMoa = toMoa(spinDriftMeters, cfg.distanceMeters)
        // With the option off this is zero; otherwise it uses the unscaled crosswind from
        // splitWind, not the BC-scaled effective crosswind.
        val crosswindVerticalDeflectionMeters = if (!cfg.addVerticalDeflectionOfCrosswind) {
            0.0
        } else {
            // G-modelowe, uproszczone odchylenie pionowe od wiatru poprzecznego (per konwencja aplikacji).
            val crosswindVerticalDeflectionFactor = if (nearHeadwind &&
                cfg.ballisticCoefficient >= 0.18 &&
                cfg.ballisticCoefficient < 0.3
            ) {
                if (cfg.distanceMeters < yardsToMeters(450.0)) {
                    val nearWindow = 1.0 - (cfg.distanceMeters / yardsToMeters(450.0))
                    // Near head/tail wind with BC 0.18 to 0.3 uses 1.35, rising within 450 yards;
                    // at 200 m it is 1.35 + 2.5 × 0.514 ≈ 2.64.
                    1.35 + 2.5 * nearWindow
                } else {
                    1.35
                }
            } else {
                1.0
            }
            // Example: a 4 m/s crosswind from the right with factor 1 gives 0.338; the sign
            // follows the crosswind direction.
            0.08456 * wind.crosswindMps * crosswindVerticalDeflectionFactor
        }
        // A second run at the same uncorrected angle with Coriolis off isolates its effect; it is
        // only made when Coriolis is enabled.
        val coriolisRef = if (!cfg.addCoriolisEffect) null else integrateTrajectory(
            distanceMeters = cfg.distanceMeters,
            launchAngleRadians = launchAngle,
            muzzleVelocityMps = muzzleAdjusted,
            ballisticCoefficient = cfg.ballisticCoefficient,
            dragModel = cfg.dragModel,
            airDensity = airDensity,
            crosswindMps = effectiveCrosswind,
            headwindMps = wind.headwindMps,
            addTailwindHeadwindToBulletSpeed = cfg.addTailwindHeadwindToBulletSpeed,
            slopeAngleDegrees = cfg.slopeAngleDegrees,
            latitudeDegrees = cfg.latitudeDegrees,
            targetAzimuthDegrees = cfg.targetAzimuthDegrees,
            addCoriolisEffect = false,
            addVerticalDeflectionOfCrosswind = cfg.addVerticalDeflectionOfCrosswind,
            windRelationScale = relationScale,
            initialYOffsetMeters = -cfg.scopeHeightMeters + cfg.zeroOffsetYMeters
        )
        // Coriolis figures are the differences between the two runs in lateral and vertical
        // position, converted to MOA at the shot distance.
        val coriolisDeltaZ = if (coriolisRef == null) 0.0 else toMoa(target.z - coriolisRef.z, cfg.distanceMeters)
        val coriolisDeltaY = if (coriolisRef == null) 0.0 else toMoa(target.y - coriolisRef.y, cfg.distanceMeters)

        return TrajectoryResult(
            dropMil = verticalMil,
            dropMoa = verticalMoa,
            dropInches = metersToInches(neededVerticalMetersApplied),
            dropDirectionTextMOA = direction(verticalMoa, cfg.useUDLRInsteadOfPlusMinus, "U", "D"),
            dropDirectionTextMRAD = direction(verticalMil, cfg.useUDLRInsteadOfPlusMinus, "U", "D"),
            windMil = horizontalMil,
            windMoa = horizontalMoa,
            windInches = metersToInches(neededHorizontalMetersApplied),
            windDirectionTextMOA = direction(horizontalMoa, cfg.useUDLRInsteadOfPlusMinus, "R", "L"),
            windDirectionTextMRAD = direction(horizontalMil, cfg.useUDLRInsteadOfPlusMinus, "R", "L"),
            verticalClicks = verticalClicks,
            horizontalClicks = horizontalClicks,
            clickValueInches = clickCorrectionAtRangeInches,
            velocityCorrectedFps = muzzleVelocityFps,
            retainedVelocityFps = impactVelocityFps,
            muzzleEnergyFtLb = muzzleEnergy,
            retainedEnergyFtLb = impactEnergy,
            soundSpeedFps = mpsToFps(speedOfSound),
            timeOfFlightSec = target.timeOfFlightSec,
            maxTrajectoryHeightFeet = metersToFeet(max(0.0, correctedTarget.maxHeightMeters)),
            maxHeightDistanceYards = correctedTarget.maxHeightDistanceYards,
            spinDriftMoa = spinMoa,
            verticalCrosswindMoa = crosswindVerticalDeflectionMeters,
            coriolisHorizontalMoa = coriolisDeltaZ,
            coriolisVerticalMoa = coriolisDeltaY,
            status = when {
                // A failed zero takes priority; otherwise the result is UCIETE when either
                // integration stopped before the target.
                prepared.zeroStatus != StatusObliczenia.ROZWIAZANE -> prepared.zeroStatus
                !target.reachedTarget || !correctedTarget.reachedTarget -> StatusObliczenia.UCIETE
                else -> StatusObliczenia.ROZWIAZANE
            }
        )
    }

    /**
     * Splits wind into cross and along-range parts: 90° is a full crosswind from the right, 0° a
     * full headwind, and 180° a tailwind with negative headwind.
     */
    fun splitWind(speedMps: Double, windDirectionDegrees: Double): WindComponents {
        val thetaRad = Math.PI * windDirectionDegrees / 180.0
        return WindComponents(
            crosswindMps = sin(thetaRad) * speedMps,
            headwindMps = cos(thetaRad) * speedMps
        )
    }

    /**
     * 3437.74677 is minutes of arc per radian (60 × 180/π); the small-angle ratio uses a distance
     * floored at 1 m.
     */
    fun toMoa(deltaMeters: Double, distanceMeters: Double): Double {
        return deltaMeters / max(1.0, distanceMeters) * 3437.74677
    }

    /**
     * Milliradians as 1000 × offset/distance, with the same 1 m floor as toMoa.
     */
    fun toMil(deltaMeters: Double, distanceMeters: Double): Double {
        return deltaMeters / max(1.0, distanceMeters) * 1000.0
    }

    /**
     * Empirical drop scaling: BC under 0.18 ×0.957, BC above 0.55 within 1200 yards (1097.28 m)
     * ×0.951, otherwise unchanged.
     */
    private fun correctedDropMeters(
        dropMeters: Double,
        ballisticCoefficient: Double,
        distanceMeters: Double
    ): Double {
        if (ballisticCoefficient < 0.18) return dropMeters * 0.957
        if (ballisticCoefficient > 0.55 && distanceMeters <= yardsToMeters(1200.0)) return dropMeters * 0.951
        return dropMeters
    }

    /**
     * Small-angle angle that would raise the impact by the drop at the given distance; 0.5 m at
     * 500 m gives 0.001 rad.
     */
    private fun correctionAngleRadians(
        correctedDropMeters: Double,
        distanceMeters: Double
    ): Double {
        return correctedDropMeters / max(1.0, distanceMeters)
    }

    /**
     * Bisects the level-ground launch angle in the −1° to +3° window so the bullet crosses the
     * sight line at the zero distance.
     */
    private fun solveZeroLaunchAngle(config: SolverConfig): ZeroSolution {
        var low = ZERO_MIN_ANGLE_RAD
        var high = ZERO_MAX_ANGLE_RAD
        val lowDiff = zeroMiss(config, low) ?: return ZeroSolution.NoSolution
        val highDiff = zeroMiss(config, high) ?: return ZeroSolution.NoSolution
        // Bisection needs a sign change: the low angle must not be above the line and the high
        // angle must not be below it, otherwise the zero is out of range.
        if (lowDiff > 0.0 || highDiff < 0.0) return ZeroSolution.OutOfRange

        // Halves the bracket 28 times, shrinking its 4° (about 0.07 rad) width to about 2.6e-10
        // rad; it relies on the miss rising with the angle.
        repeat(28) {
            val mid = (low + high) * 0.5
            val diffAtMid = zeroMiss(config, mid) ?: return ZeroSolution.NoSolution
            if (diffAtMid > 0.0) {
                high = mid
            } else {
                low = mid
            }
        }
        val solvedAngle = (low + high) * 0.5
        val solvedMiss = zeroMiss(config, solvedAngle) ?: return ZeroSolution.NoSolution
        // Even with a tight bracket the angle is rejected when the miss there is over 1 cm, which
        // catches runs where the miss is not continuous in the angle.
        return if (abs(solvedMiss) <= ZERO_RESIDUAL_TOLERANCE_METERS) {
            ZeroSolution.Solved(solvedAngle)
        } else {
            ZeroSolution.NoSolution
        }
    }

    /**
     * Height of the bullet relative to the target line at the zero distance: positive means above;
     * null when the run did not reach that distance or gave a non-finite value.
     */
    private fun zeroMiss(config: SolverConfig, launchAngleRadians: Double): Double? {
        val simResult = integrateTrajectory(
            distanceMeters = config.zeroDistanceMeters,
            launchAngleRadians = launchAngleRadians,
            muzzleVelocityMps = config.muzzleVelocityMps,
            ballisticCoefficient = config.ballisticCoefficient,
            dragModel = config.dragModel,
            airDensity = config.airDensity,
            crosswindMps = config.crosswindMps,
            headwindMps = config.headwindMps,
            addTailwindHeadwindToBulletSpeed = config.addTailwindHeadwindToBulletSpeed,
            slopeAngleDegrees = config.slopeAngleDegrees,
            latitudeDegrees = config.latitudeDegrees,
            targetAzimuthDegrees = config.targetAzimuthDegrees,
            addCoriolisEffect = config.addCoriolisEffect,
            addVerticalDeflectionOfCrosswind = config.addVerticalDeflectionOfCrosswind,
            windRelationScale = config.windRelationScale,
            initialYOffsetMeters = config.initialYOffsetMeters
        )
        // A null here makes the solver return NoSolution at once rather than bisect on a truncated
        // run.
        if (!simResult.reachedTarget) {
            return null
        }
        // With the solver's slope of 0 the target line is at height 0, so this is the height
        // relative to the sight line.
        val miss = simResult.y - simResult.targetYLine
        return if (miss.isFinite()) miss else null
    }

    /**
     * Formats a hold with two decimals: signed (+ for zero and positive, the minus from formatting
     * for negative) or prefixed with a direction letter.
     */
    private fun direction(value: Double, useUDLR: Boolean, positiveLabel: String, negativeLabel: String): String {
        if (!useUDLR) {
            val sign = if (value >= 0.0) "+" else ""
            // String.format uses the default locale, so the decimal separator follows the device
            // settings; e.g. 1.234 becomes "+1.23".
            return sign + String.format("%.2f", value)
        }
        return when {
            // The letter replaces the sign, e.g. −0.5 with U/D gives "D0.50"; a tiny nonzero value
            // still gets a letter as "U0.00" or "D0.00".
            value > 0.0 -> "$positiveLabel${String.format("%.2f", abs(value))}"
            value < 0.0 -> "$negativeLabel${String.format("%.2f", abs(value))}"
            else -> "0.00"
        }
    }
}
