package com.belsaren.plugin.ballistic

/**
 * Units are mixed: metres, millimetres, grains and inches. dragModel and twistDirection are plain
 * strings, so this class accepts values other than "G1" or "right".
 */
data class RifleParameters(
    val zeroDistanceMeters: Double = 100.0,     // Дистанция пристрелки м
    val scopeHeightMm: Double = 50.0,           // Высота прицела над АС мм
    val muzzleVelocityMps: Double = 800.0,      // Начальная скорость м/с
    val bulletWeightGrains: Double = 168.0,     // Масса гр
    val ballisticCoefficient: Double = 0.447,   // Баллистический коэффициент
    val dragModel: String = "G1",               // Модель сопротивления воздуха
    val twistRateInches: Double = 12.0,         // Шаг нарезки ствола (1:X дюймов)
    val twistDirection: String = "right"        // Направление нарезки
)
