/*
 * Estimates density altitude from air temperature in degrees Celsius and pressure in hPa with a
 * fitted polynomial, used through the single INSTANCE. calculateOrNull returns null for infinite,
 * NaN or out-of-model inputs; calculate wraps it and throws IllegalArgumentException instead,
 * naming both inputs.
 */
package com.belsaren.plugin;

import atak.core.aqp;
import atak.core.aqq;

import kotlin.ranges.ClosedFloatingPointRange;
import kotlin.ranges.RangesKt;

public final class DensityAltitudeCalculator {
    private static final double PRESSURE_LINEAR_D = 10.66753695557087;
    private static final double PRESSURE_REFERENCE_HPA = 1013.0;
    private static final double PRESSURE_TEMP_CROSS_E = -0.005708990017617939;
    private static final double TEMP_QUADRATIC_A = -563.0588289597456;
    private static final double TEMP_QUADRATIC_B = 40.12367989490093;
    private static final double TEMP_QUADRATIC_C = -0.000774488226541255;

    @aqp
    public static final DensityAltitudeCalculator INSTANCE = new DensityAltitudeCalculator();

    @aqp
    private static final ClosedFloatingPointRange<Double> PRESSURE_RANGE_HPA;

    @aqp
    private static final ClosedFloatingPointRange<Double> TEMPERATURE_RANGE_C;

    private DensityAltitudeCalculator() {
    }

    public final double calculate(double temperature, double pressure) {
        Double result = calculateOrNull(temperature, pressure);
        if (result != null) {
            return result;
        }
        throw new IllegalArgumentException("wejscie poza zakresem modelu: " + temperature + " C, " + pressure + " hPa");
    }

    @aqq
    public final Double calculateOrNull(double temperature, double pressure) {
        // Rejects only infinities. NaN passes this test but fails the range checks below, because
        // no closed range contains NaN.
        if (Math.abs(temperature) > Double.MAX_VALUE || Math.abs(pressure) > Double.MAX_VALUE) {
            return null;
        }
        if (!TEMPERATURE_RANGE_C.contains(temperature)) {
            return null;
        }
        // Worked example: 15 C at 1013 hPa gives a zero pressure delta and about 38.62. At 1003
        // hPa the delta is 10, which adds about 106.68 and -0.86, for about 144.44.
        if (PRESSURE_RANGE_HPA.contains(pressure)) {
            double pressureDelta = PRESSURE_REFERENCE_HPA - pressure;
            // Quadratic fit in temperature plus linear and cross terms in the pressure offset
            return (TEMP_QUADRATIC_A + (TEMP_QUADRATIC_B * temperature) + (TEMP_QUADRATIC_C * temperature * temperature)) + ((PRESSURE_LINEAR_D * pressureDelta) + ((PRESSURE_TEMP_CROSS_E * temperature) * pressureDelta));
        }
        return null;
    }

    static {
        // Closed ranges, so -20 C, 50 C, 980 hPa and 1030 hPa are all accepted. They are assigned
        // after INSTANCE is built, which is harmless because the constructor reads neither.
        TEMPERATURE_RANGE_C = RangesKt.rangeTo(-20.0d, 50.0d);
        PRESSURE_RANGE_HPA = RangesKt.rangeTo(980.0d, 1030.0d);
    }
}
