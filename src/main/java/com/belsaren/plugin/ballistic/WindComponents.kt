/*
 * Holds wind as crosswind and headwind speeds in metres per second.
 */
package com.belsaren.plugin.ballistic

data class WindComponents(
    val crosswindMps: Double,
    val headwindMps: Double
)
