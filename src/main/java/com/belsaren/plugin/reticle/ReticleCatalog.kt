/*
 * Holds a fixed list of reticles, each pairing an id and a display name with a function that
 * builds a ReticleSpec from a Double. Lookups by id, name or index return the first entry when
 * nothing matches, null included.
 */
package com.belsaren.plugin.reticle

/**
 * Lista dostepnych siatek celowniczych; nieznane wartosci daja pierwsza siatke.
 */
object ReticleCatalog {

  data class Entry(val id: String, val name: String, val build: (Double) -> ReticleSpec)

  val entries: List<Entry> = listOf(
    Entry("mildot", MilDotReticle.NAME) { MilDotReticle.INSTANCE.spec(it) },
    Entry("tree", TreeReticle.NAME) { TreeReticle.INSTANCE.spec(it) }
  )

  fun names(): List<String> = entries.map { it.name }

  fun byId(id: String?): Entry = entries.firstOrNull { it.id == id } ?: entries.first()

  fun byName(name: String?): Entry = entries.firstOrNull { it.name == name } ?: entries.first()

  /**
   * indexOfFirst gives -1 when nothing matches, and coerceAtLeast turns that into 0, the same
   * entry byId falls back to.
   */
  fun indexOf(id: String?): Int = entries.indexOfFirst { it.id == id }.coerceAtLeast(0)

  fun at(index: Int): Entry = entries.getOrElse(index) { entries.first() }

  val default: Entry get() = entries.first()
}
