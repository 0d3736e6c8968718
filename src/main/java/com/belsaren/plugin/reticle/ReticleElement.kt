package com.belsaren.plugin.reticle

/**
 * Element siatki celowniczej; wspolrzedne i rozmiary w milach.
 */
sealed class ReticleElement {
  /** Odcinek siatki. */
  data class Line(val x1: Double, val y1: Double, val x2: Double, val y2: Double, val widthMil: Double) : ReticleElement()

  /** Kropka siatki. */
  data class Dot(val x: Double, val y: Double, val radiusMil: Double) : ReticleElement()
}
