package com.belsaren.plugin.settings

import com.belsaren.plugin.R

/**
 * Jednostka miary jednej wielkosci ([quantity]). Model balistyczny liczy w jednostkach modelu
 * ([isModelUnit], dokladnie jedna na wielkosc: m, mm, m/s, gr, cal skoku, °C, hPa, mil); pozostale
 * przelicza [fromModel]: wartosc = wartosc modelu * [perModel] + [offset], a [toModel] odwrotnie.
 *
 * [symbolResId] to symbol pokazywany przy wartosci, [decimals] to liczba miejsc po przecinku.
 * Nazwy stalych sa zapisywane przez [SettingsStore]; zmiana nazwy gubi zapisany wybor.
 */
enum class MeasurementUnit(
    val quantity: UnitQuantity,
    val isModelUnit: Boolean,
    val symbolResId: Int,
    val decimals: Int,
    private val perModel: Double = 1.0,
    private val offset: Double = 0.0,
) {
    /**
     * Model units keep perModel 1 and offset 0, so fromModel and toModel return the value
     * unchanged.
     */
    METER(UnitQuantity.DISTANCE, true, R.string.bc_unit_meter, 1),
    /**
     * 100 m × (1 / 0.9144) ≈ 109.4 yd.
     */
    YARD(UnitQuantity.DISTANCE, false, R.string.bc_unit_yard, 1, 1.0 / 0.9144),

    MILLIMETER(UnitQuantity.SCOPE_HEIGHT, true, R.string.bc_unit_millimeter, 0),
    INCH_SCOPE(UnitQuantity.SCOPE_HEIGHT, false, R.string.bc_unit_inch, 2, 1.0 / 25.4),

    MPS(UnitQuantity.VELOCITY, true, R.string.bc_unit_mps, 0),
    FPS(UnitQuantity.VELOCITY, false, R.string.bc_unit_fps, 0, 1.0 / 0.3048),

    WIND_MPS(UnitQuantity.WIND_SPEED, true, R.string.bc_unit_mps, 1),
    /**
     * 1 m/s is 3600 / 1609.344 ≈ 2.237 mph, so 10 m/s ≈ 22.4 mph.
     */
    WIND_MPH(UnitQuantity.WIND_SPEED, false, R.string.bc_unit_mph, 1, 3600.0 / 1609.344),

    GRAIN(UnitQuantity.BULLET_WEIGHT, true, R.string.bc_unit_grain, 0),
    /**
     * 175 gr × 0.06479891 ≈ 11.34 g.
     */
    GRAM(UnitQuantity.BULLET_WEIGHT, false, R.string.bc_unit_gram, 2, 0.06479891),

    INCH_TWIST(UnitQuantity.TWIST_RATE, true, R.string.bc_unit_inch, 1),
    /**
     * A 10-inch twist is 254 mm.
     */
    MILLIMETER_TWIST(UnitQuantity.TWIST_RATE, false, R.string.bc_unit_millimeter, 0, 25.4),

    CELSIUS(UnitQuantity.TEMPERATURE, true, R.string.bc_unit_celsius, 0),
    /**
     * F = C × 1.8 + 32. toModel subtracts the offset before dividing, so 212 °F gives 100 °C.
     */
    FAHRENHEIT(UnitQuantity.TEMPERATURE, false, R.string.bc_unit_fahrenheit, 0, 1.8, 32.0),

    HPA(UnitQuantity.PRESSURE, true, R.string.bc_unit_hpa, 0),
    /**
     * 1013.25 hPa / 33.8639 ≈ 29.92 inHg.
     */
    INHG(UnitQuantity.PRESSURE, false, R.string.bc_unit_inhg, 2, 1.0 / 33.863886666667),

    METER_HEIGHT(UnitQuantity.TARGET_HEIGHT, true, R.string.bc_unit_meter, 2),
    FOOT(UnitQuantity.TARGET_HEIGHT, false, R.string.bc_unit_foot, 1, 1.0 / 0.3048),

    MIL(UnitQuantity.ANGULAR_SETTING, true, R.string.bc_unit_mil, 1),
    /**
     * 1 mil is about 3.438 MOA, so 2 mil ≈ 6.9 MOA.
     */
    MOA(UnitQuantity.ANGULAR_SETTING, false, R.string.bc_unit_moa, 1, MOA_PER_MIL),

    CLICK_MIL(UnitQuantity.CLICK_VALUE, true, R.string.bc_unit_mil, 2),
    CLICK_MOA(UnitQuantity.CLICK_VALUE, false, R.string.bc_unit_moa, 2, MOA_PER_MIL),
    ;

    /** Wartosc w jednostce modelu przeliczona na te jednostke. */
    fun fromModel(value: Double): Double = value * perModel + offset

    /** Wartosc w tej jednostce przeliczona na jednostke modelu. */
    fun toModel(value: Double): Double = (value - offset) / perModel
}

/** Liczba MOA w jednym milu. */
private const val MOA_PER_MIL = 3.43774677078494
