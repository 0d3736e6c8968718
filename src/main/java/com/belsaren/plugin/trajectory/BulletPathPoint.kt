package com.belsaren.plugin.trajectory

/** Punkt toru: odleglosc wzdluz azymutu, przesuniecie w bok i wysokosc bezwzgledna. */
data class BulletPathPoint(
    val alongMeters: Double,
    val lateralMeters: Double,
    val altitudeMeters: Double,
)
