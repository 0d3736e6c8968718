package com.belsaren.plugin.ballistic

/**
 * Units are mixed: metres, millimetres, grains and inches. dragModel and twistDirection are plain
 * strings, so this class accepts values other than "G1" or "right".
 */
data class RifleParameters(
    val zeroDistanceMeters: Double = 100.0,     // Zero distance, m
    val scopeHeightMm: Double = 50.0,           // Scope height above the bore axis, mm
    val muzzleVelocityMps: Double = 800.0,      // Muzzle velocity, m/s
    val bulletWeightGrains: Double = 168.0,     // Bullet mass, grains
    val ballisticCoefficient: Double = 0.447,   // Ballistic coefficient
    val dragModel: String = "G1",               // Air drag model
    val twistRateInches: Double = 12.0,         // Barrel twist rate (1:X inches)
    val twistDirection: String = "right"        // Twist direction
)
