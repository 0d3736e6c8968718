package com.belsaren.plugin.settings;

public final class MeasurementUnitKt {
    /** Liczba MOA w jednym milu. */
    static final double MOA_PER_MIL = 3.43774677078494;
}
