package com.belsaren.plugin.reticle

import kotlin.Pair
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Przeliczenia katow celu na polozenie na siatce w milach; niepoprawne dane daja zero.
 */
object ReticleProjection {

  /** Miliradiany na stopien. */
  const val MIL_PER_DEGREE: Double = 17.453292519943297

  /**
   * Roznica azymutow w milach, znormalizowana do przedzialu (-180, 180] stopni.
   */
  fun horizontalOffsetMil(centerAzimuthDeg: Double, targetAzimuthDeg: Double): Double {
    val delta = targetAzimuthDeg - centerAzimuthDeg
    if (!delta.isFinite()) return 0.0

    // mod keeps the result in [0, 360) even for a negative delta. For example, center 350 and
    // target 10 give delta -340, then 20, so about 349 mil.
    val diff = delta.mod(360.0)
    val normalized = if (diff > 180.0) diff - 360.0 else diff

    return normalized * MIL_PER_DEGREE
  }

  /**
   * Kat pionowy do celu w milach na podstawie roznicy wysokosci i odleglosci.
   */
  fun verticalOffsetMil(distanceMeters: Double, heightOffsetMeters: Double?): Double {
    // A missing height, or a distance that is zero, negative or not finite, gives 0 instead of a
    // meaningless angle.
    if (heightOffsetMeters == null || !heightOffsetMeters.isFinite() || !distanceMeters.isFinite() || distanceMeters <= 0.0) return 0.0
    // atan2 returns radians, and times 1000 gives mil. For example, 1 m over 100 m gives about 10
    // mil.
    val radians = atan2(heightOffsetMeters, distanceMeters)
    return radians * 1000.0
  }

  /**
   * Odchylenie elewacji celu od osi optycznej w milach.
   */
  fun verticalOffsetFromAxisMil(elevationDeg: Double?, opticalAxisElevationMil: Double): Double {
    if (elevationDeg == null || !elevationDeg.isFinite() || !opticalAxisElevationMil.isFinite()) return 0.0
    val elevationMil = elevationDeg * MIL_PER_DEGREE
    val offset = elevationMil - opticalAxisElevationMil
    return if (offset.isFinite()) offset else 0.0
  }

  /** Przycina punkt (x, y) do okregu pola widzenia, zachowujac kierunek. */
  fun clampToFov(x: Double, y: Double, halfFovMil: Double): Pair<Double, Double> {
    if (!listOf(x, y, halfFovMil).all { it.isFinite() } || halfFovMil <= 0.0) return 0.0 to 0.0
    val distance = hypot(x, y).takeIf { it.isFinite() } ?: return 0.0 to 0.0
    if (distance <= halfFovMil || distance == 0.0) return x to y
    // Both axes are scaled by the same factor, so direction is kept. For example, (30, 40) with
    // half field 25 gives (15, 20).
    val scale = halfFovMil / distance
    return x * scale to y * scale
  }

  /** Czy punkt lezy w okregu pola widzenia. */
  fun isInsideFov(x: Double, y: Double, halfFovMil: Double): Boolean =
    listOf(x, y, halfFovMil).all { it.isFinite() } && halfFovMil > 0.0 && hypot(x, y) <= halfFovMil

  /**
   * NaN or infinite inputs, or a negative epsilon, give false rather than a misleading match.
   */
  fun nearlyEqual(a: Double, b: Double, epsilon: Double = 1e-6): Boolean =
    listOf(a, b, epsilon).all { it.isFinite() } && epsilon >= 0.0 && abs(a - b) <= epsilon

  /** Polozenie celu wzgledem srodka optycznego w milach. */
  fun targetOnReticle(
    targetMilX: Double,
    targetMilY: Double,
    opticalCenterMilX: Double,
    opticalCenterMilY: Double
  ): Pair<Double, Double> {
    if (!listOf(targetMilX, targetMilY, opticalCenterMilX, opticalCenterMilY).all { it.isFinite() }) {
      return 0.0 to 0.0
    }

    val x = targetMilX - opticalCenterMilX
    val y = targetMilY - opticalCenterMilY
    // Subtracting two large finite values can overflow to infinity, so the result is checked
    // again.
    return if (x.isFinite() && y.isFinite()) x to y else 0.0 to 0.0
  }

  /** Sprowadza azymut do przedzialu [0, 360). */
    fun normalizeAzimuth(azimuthDeg: Double): Double {
      if (!azimuthDeg.isFinite()) return 0.0
      // % keeps the sign of the dividend, hence the added 360. For example, -30 becomes 330.
      val normalized = azimuthDeg % 360.0
      return if (normalized < 0.0) normalized + 360.0 else normalized
    }

  /** Pelne pole widzenia w stopniach z polowy pola w milach. */
  fun fovDegrees(halfFovMil: Double): Double {
    if (!halfFovMil.isFinite() || halfFovMil <= 0.0) return 0.0
        // For example, half field 17.45 mil is about 1 degree, so the full field is about 2
        // degrees.
        return (halfFovMil / MIL_PER_DEGREE * 2.0).takeIf { it.isFinite() } ?: 0.0
  }
  }
