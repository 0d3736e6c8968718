package com.belsaren.plugin.ballistic

// Components of the Coriolis acceleration along the axes
data class CoriolisVector(
    val ax: Double,
    val ay: Double,
    val az: Double
)
