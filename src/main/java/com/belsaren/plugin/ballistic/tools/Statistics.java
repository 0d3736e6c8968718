/*
 * Holds one stateless instance that approximates the error function as 1 minus a fifth-degree
 * polynomial in t = 1/(1 + P·|x|) times exp(-x²), then derives the standard normal CDF from that.
 */
package com.belsaren.plugin.ballistic.tools;

import atak.core.NonNull;

/** Shared normal-distribution helper. */
public final class Statistics {

    @NonNull
    public static final Statistics INSTANCE = new Statistics();

    private static final double P = 0.3275911;

    private static final double A1 = 0.254829592;

    private static final double A2 = -0.284496736;

    private static final double A3 = 1.421413741;

    private static final double A4 = -1.453152027;

    private static final double SQRT_TWO = 1.41421356237309504880168872420969808;

    /** Polynomial approximation of the error function. */
    public final double erf(double x) {
        // The error function is odd, so the approximation runs on |x| and the sign is reapplied at
        // the end.
        double sign = (x < 0.0) ? -1.0 : 1.0;
        double ax = Math.abs(x);

        double t = 1.0 / (1.0 + P * ax);
        double y = (1.0 - t * ((((A5 * t + A4) * t + A3) * t + A2) * t + A1) * Math.exp(-ax * ax));

        return sign * y;
    }

    private static final double A5 = 1.061405429;

    /**
     * Standard normal CDF.
     */
    public final double normalCdf(double z) {
        // Uses Φ(z) = (1 + erf(z/√2)) / 2; for z = 0 the result is about 0.5.
        return (erf(z / SQRT_TWO) + 1.0) * 0.5;
    }

    private Statistics() {


    }
}
