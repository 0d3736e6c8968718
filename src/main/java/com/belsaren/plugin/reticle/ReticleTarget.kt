package com.belsaren.plugin.reticle

/**
 * Cel pokazywany na siatce wraz z opisami poprawek.
 */
data class ReticleTarget(
  val name: String,
  val x: Double,
  val y: Double,
  val elevationLabel: String,
  val windageLabel: String
)
