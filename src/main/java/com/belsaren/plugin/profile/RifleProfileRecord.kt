package com.belsaren.plugin.profile

/**
 * Pojedynczy profil karabinu zapisywany w bibliotece uzytkownika. Pola
 * przechowuja wartosci w postaci tekstowej.
 */
data class RifleProfileRecord(
    val id: String,
    val name: String,
    val zeroDistance: String,
    val scopeHeight: String,
    val muzzleVelocity: String,
    val bulletWeight: String,
    val ballisticCoefficient: String,
    val dragModel: String,
    val twistRate: String,
    val twistDirection: String,
    val reticle: String,
    // Zasieg skuteczny profilu; domyslnie pusty.
    val effectiveRange: String = "",
)
