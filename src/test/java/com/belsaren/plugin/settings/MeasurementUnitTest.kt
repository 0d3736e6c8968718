/*
 * Checks MeasurementUnit conversions in both directions against known values. It also checks that
 * every unit's toModel undoes its fromModel, and that each UnitQuantity has exactly one model
 * unit, which returns its input unchanged.
 */
package com.belsaren.plugin.settings

import org.junit.Assert.assertEquals
import org.junit.Test

class MeasurementUnitTest {

    @Test
    fun convertsModelValuesToUserUnits() {
        // The factor is about 3.2808 per model unit: 800 × 3.28084 = 2624.67.
        assertEquals(2624.67, MeasurementUnit.FPS.fromModel(800.0), 0.01)
        // This conversion adds an offset as well as scaling: 15 × 9/5 + 32 = 59, and back, 32
        // gives 0.
        assertEquals(59.0, MeasurementUnit.FAHRENHEIT.fromModel(15.0), 1e-9)
        assertEquals(29.92, MeasurementUnit.INHG.fromModel(1013.25), 0.005)
        assertEquals(3.4377, MeasurementUnit.MOA.fromModel(1.0), 1e-4)
        assertEquals(1093.61, MeasurementUnit.YARD.fromModel(1000.0), 0.01)
        assertEquals(11.18, MeasurementUnit.WIND_MPH.fromModel(5.0), 0.01)
        assertEquals(10.89, MeasurementUnit.GRAM.fromModel(168.0), 0.01)
    }

    @Test
    fun convertsUserValuesBackToModel() {
        assertEquals(0.0, MeasurementUnit.FAHRENHEIT.toModel(32.0), 1e-9)
        assertEquals(914.4, MeasurementUnit.FPS.toModel(3000.0), 1e-6)
        assertEquals(0.0727, MeasurementUnit.CLICK_MOA.toModel(0.25), 1e-4)
        assertEquals(50.8, MeasurementUnit.INCH_SCOPE.toModel(2.0), 1e-9)
    }

    @Test
    fun everyUnitRoundTripsThroughTheModel() {
        for (unit in MeasurementUnit.values()) {
            // A negative input also catches a conversion that loses the sign or the offset, and
            // the unit name labels a failure.
            assertEquals(unit.name, -12.5, unit.toModel(unit.fromModel(-12.5)), 1e-9)
        }
    }

    @Test
    fun eachQuantityHasExactlyOneModelUnitThatConvertsUnchanged() {
        for (quantity in UnitQuantity.values()) {
            val model = quantity.units.filter { it.isModelUnit }
            assertEquals(quantity.name, 1, model.size)
            // The zero tolerance requires the model unit to return exactly its input.
            assertEquals(quantity.name, 123.4, model[0].fromModel(123.4), 0.0)
        }
    }
}
