package com.belsaren.plugin.settings

import java.util.Locale
import kotlin.math.abs

// Wartość ustawienia kątowego do wyświetlenia z dokładnością 0,1 jednostki: z przyrostkiem kierunku
// (up/down) albo ze znakiem (+/-). Dla jednostek MOA brana jest wartość w MOA, dla pozostałych podstawowa.
object AngularSettingFormat {

    const val DECIMALS = 1

    private fun isMoa(unit: MeasurementUnit): Boolean =
        unit == MeasurementUnit.MOA || unit == MeasurementUnit.CLICK_MOA

    fun format(value: Double, moaValue: Double, unit: MeasurementUnit, elevation: Boolean, up: String, down: String): String {
        val selected = valueFor(value, moaValue, unit)
        // Locale.US keeps a dot as the decimal mark whatever the device language, e.g. 1.25 gives
        // "1.3" or "1.2" by binary rounding, never "1,3".
        val magnitude = "%.${DECIMALS}f".format(Locale.US, abs(selected))
        // Elevation puts the direction word after the magnitude, windage a sign before it; zero
        // counts as up or "+", e.g. -0.04 rounds to "0.0" yet still gets the down word or "-".
        return if (elevation) "$magnitude${if (selected >= 0.0) up else down}" else "${if (selected >= 0.0) "+" else "-"}$magnitude"
    }

    fun valueFor(value: Double, moaValue: Double, unit: MeasurementUnit): Double =
        if (isMoa(unit)) moaValue else value
}
