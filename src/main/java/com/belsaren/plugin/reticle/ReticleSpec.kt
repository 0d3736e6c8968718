package com.belsaren.plugin.reticle

/**
 * Opis siatki celowniczej: nazwa, polowa pola widzenia w milach i elementy.
 */
data class ReticleSpec(val name: String, val halfFovMil: Double, val elements: List<ReticleElement>)
