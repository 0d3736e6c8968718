package com.belsaren.plugin.ballistic

/**
 * Status defaults to ROZWIAZANE, so any result built without an explicit status reads as solved.
 * Drop and wind are each stored three times (MIL, MOA, inches) as independent fields; nothing here
 * keeps them consistent, so whoever builds the result must fill all three from one value. Clicks
 * are Double and may be fractional. Distances and heights mix yards and feet. As a data class,
 * equality and copy cover every field, including the direction texts.
 */
data class TrajectoryResult(
    // Spadek trajektorii wyrażony w MIL.
    val dropMil: Double,
    // Spadek trajektorii wyrażony w MOA.
    val dropMoa: Double,
    // Spadek trajektorii wyrażony w calach.
    val dropInches: Double,
    // Tekstowa informacja o kierunku kompensacji balistycznej pionowej w MOA.
    val dropDirectionTextMOA: String,
    // Tekstowa informacja o kierunku kompensacji pionowej w MRAD.
    val dropDirectionTextMRAD: String,
    // Sugerowana poprawka na wiatr wyrażona w MIL.
    val windMil: Double,
    // Sugerowana poprawka na wiatr wyrażona w MOA.
    val windMoa: Double,
    // Sugerowana poprawka na wiatr wyrażona w calach.
    val windInches: Double,
    // Tekstowa informacja o kierunku kompensacji wiatru w MOA.
    val windDirectionTextMOA: String,
    // Tekstowa informacja o kierunku kompensacji wiatru w MRAD.
    val windDirectionTextMRAD: String,
    // Liczba kliknięć pionowych (góra/dół) przy podanej wartości kliknięcia.
    val verticalClicks: Double,
    // Liczba kliknięć poziomych (lewo/prawo) przy podanej wartości kliknięcia.
    val horizontalClicks: Double,
    // Wartość pojedynczego kliknięcia stosowana podczas obliczeń, w calach.
    val clickValueInches: Double,
    // Skorygowana prędkość pocisku w stopach na sekundę.
    val velocityCorrectedFps: Double,
    // Prędkość utrzymana na dystancie w stopach na sekundę.
    val retainedVelocityFps: Double,
    // Energia wylotowa pocisku w stopo-funtach.
    val muzzleEnergyFtLb: Double,
    // Energia utrzymana na dystancie w stopo-funtach.
    val retainedEnergyFtLb: Double,
    // Prędkość dźwięku w stopach na sekundę.
    val soundSpeedFps: Double,
    // Czas lotu pocisku do celu w sekundach.
    val timeOfFlightSec: Double,
    // Maksymalna wysokość trajektorii w stopach.
    val maxTrajectoryHeightFeet: Double,
    // Odległość punktu maksymalnej wysokości trajektorii w jardach.
    val maxHeightDistanceYards: Double,
    // Efekt dryfu żyroskopowego (Spin Drift) wyrażony w minutach kątowych (MOA).
    val spinDriftMoa: Double,
    // Efekt wiatru pionowego (Vertical Crosswind) wyrażony w minutach kątowych (MOA).
    val verticalCrosswindMoa: Double,
    // Korekta Corioliusa na kierunku horyzontalnym (L/P), MOA.
    val coriolisHorizontalMoa: Double,
    // Korekta Corioliusa na kierunku pionowym (G/D), MOA.
    val coriolisVerticalMoa: Double,
    val status: StatusObliczenia = StatusObliczenia.ROZWIAZANE
)
