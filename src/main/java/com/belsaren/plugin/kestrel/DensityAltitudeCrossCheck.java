package com.belsaren.plugin.kestrel;

import atak.core.NonNull;
import atak.core.Nullable;

import com.belsaren.plugin.DensityAltitudeCalculator;

/** Cross-checks a reported density altitude against the one derived from its own inputs. */
public final class DensityAltitudeCrossCheck {

    /** Maximum tolerated difference in metres. */
    public static final double THRESHOLD_M = 100.0;

    @NonNull
    public static final DensityAltitudeCrossCheck INSTANCE = new DensityAltitudeCrossCheck();

    private DensityAltitudeCrossCheck() {
    }

    /**
     * `true` when the reported density altitude and the one derived from temperature and
     * pressure differ by more than [THRESHOLD_M]. Returns `false` for any missing input or
     * when no value can be derived.
     */
    public final boolean disagrees(@Nullable Double densityAltitudeMeters, @Nullable Double temperatureCelsius, @Nullable Double pressureInHg) {
        // Any missing reading means no disagreement is reported, so partial data never raises a
        // mismatch.
        if ((densityAltitudeMeters == null) || (temperatureCelsius == null) || (pressureInHg == null)) {
            return false;
        }
        // The derivation uses only temperature and pressure. A null result also counts as
        // agreement.
        Double derived = DensityAltitudeCalculator.INSTANCE.calculateOrNull(temperatureCelsius, pressureInHg);
        if (derived == null) {
            return false;
        }
        double delta = Math.abs(densityAltitudeMeters - derived.doubleValue());
        // The comparison is strict, so a difference of exactly 100 m still agrees. For example,
        // 1500 reported against 1620 derived is a 120 m difference and disagrees.
        return delta > THRESHOLD_M;
    }
}
