/*
 * Stores a target's width and height, both in centimetres.
 */
package com.belsaren.plugin.ballistic.tools

data class TargetSize(
    val widthCm: Double,
    val heightCm: Double,
)
