/*
 * Lists the unit presets offered in settings; each constant holds a label string resource and
 * overrides units() to map a quantity to the unit it is shown in. METRIC and IMPERIAL spell out a
 * fixed unit for each quantity they list. MIXED instead derives its map from each quantity's own
 * modelUnit.
 */
package com.belsaren.plugin.settings

import com.belsaren.plugin.R

/**
 * Named unit presets; each maps every quantity to the unit it is shown in.
 * [MIXED] uses each quantity's model unit.
 */
enum class UnitPreset(val labelResId: Int) {
    METRIC(R.string.bc_settings_preset_metric) {
        // Metric uses mils for both angular settings and click values, and hectopascals for
        // pressure.
        override fun units(): Map<UnitQuantity, MeasurementUnit> = mapOf(
            UnitQuantity.DISTANCE to MeasurementUnit.METER,
            UnitQuantity.SCOPE_HEIGHT to MeasurementUnit.MILLIMETER,
            UnitQuantity.VELOCITY to MeasurementUnit.MPS,
            UnitQuantity.WIND_SPEED to MeasurementUnit.WIND_MPS,
            UnitQuantity.BULLET_WEIGHT to MeasurementUnit.GRAM,
            UnitQuantity.TWIST_RATE to MeasurementUnit.MILLIMETER_TWIST,
            UnitQuantity.TEMPERATURE to MeasurementUnit.CELSIUS,
            UnitQuantity.PRESSURE to MeasurementUnit.HPA,
            UnitQuantity.TARGET_HEIGHT to MeasurementUnit.METER_HEIGHT,
            UnitQuantity.ANGULAR_SETTING to MeasurementUnit.MIL,
            UnitQuantity.CLICK_VALUE to MeasurementUnit.CLICK_MIL,
        )
    },
    IMPERIAL(R.string.bc_settings_preset_imperial) {
        // Imperial uses minutes of angle for angles and clicks, yards for distance, and feet for
        // target height.
        override fun units(): Map<UnitQuantity, MeasurementUnit> = mapOf(
            UnitQuantity.DISTANCE to MeasurementUnit.YARD,
            UnitQuantity.SCOPE_HEIGHT to MeasurementUnit.INCH_SCOPE,
            UnitQuantity.VELOCITY to MeasurementUnit.FPS,
            UnitQuantity.WIND_SPEED to MeasurementUnit.WIND_MPH,
            UnitQuantity.BULLET_WEIGHT to MeasurementUnit.GRAIN,
            UnitQuantity.TWIST_RATE to MeasurementUnit.INCH_TWIST,
            UnitQuantity.TEMPERATURE to MeasurementUnit.FAHRENHEIT,
            UnitQuantity.PRESSURE to MeasurementUnit.INHG,
            UnitQuantity.TARGET_HEIGHT to MeasurementUnit.FOOT,
            UnitQuantity.ANGULAR_SETTING to MeasurementUnit.MOA,
            UnitQuantity.CLICK_VALUE to MeasurementUnit.CLICK_MOA,
        )
    },
    MIXED(R.string.bc_settings_preset_mixed) {
        // Built from UnitQuantity.values(), so this map has a key for every quantity, including
        // any added later.
        override fun units(): Map<UnitQuantity, MeasurementUnit> =
            UnitQuantity.values().associateWith { it.modelUnit }
    };

    /**
     * Each override builds a new map on every call.
     */
    abstract fun units(): Map<UnitQuantity, MeasurementUnit>
}
