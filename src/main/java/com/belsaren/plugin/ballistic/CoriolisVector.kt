package com.belsaren.plugin.ballistic

// Составляющие ускорения Кориолиса по осям
data class CoriolisVector(
    val ax: Double,
    val ay: Double,
    val az: Double
)
