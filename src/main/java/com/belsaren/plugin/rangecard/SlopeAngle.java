package com.belsaren.plugin.rangecard;

import atak.core.aqp;
import atak.core.aqq;

/**
 * Wylicza kąt nachylenia i odległość na wprost (LOS) między stanowiskiem a celem.
 */
public final class SlopeAngle {

    /** Singleton. */
    @aqp
    public static final SlopeAngle INSTANCE = new SlopeAngle();

    private SlopeAngle() {
    }

    /**
     * Wylicza kąt nachylenia i odległość na wprost (LOS):
     * kąt = atan2(Δalt, dH), LOS = sqrt(dH² + Δalt²). Brak wysokości (null) →
     * kąt null, LOS = dH.
     *
     * @param horizontalM odległość pozioma, w metrach
     * @param fromAltM    wysokość stanowiska w metrach albo null
     * @param toAltM      wysokość celu w metrach albo null
     * @return wynik kąta i LOS
     */
    @aqp
    public final SlopeResult compute(double horizontalM, @aqq Double fromAltM, @aqq Double toAltM) {
        // Either altitude missing means no angle can be derived; LOS falls back to the horizontal
        // distance unchanged.
        if (fromAltM == null || toAltM == null) {
            return new SlopeResult(null, horizontalM);
        }
        double deltaAlt = toAltM - fromAltM;
        // Positive angle means the target is higher. Example: dH 400 m, Δalt 30 m gives about
        // 4.29°.
        double angle = Math.toDegrees(Math.atan2(deltaAlt, horizontalM));
        // Example: dH 400, Δalt 30 gives LOS sqrt(160000 + 900), about 401.1 m.
        double slantDistance = Math.sqrt(horizontalM * horizontalM + deltaAlt * deltaAlt);
        return new SlopeResult(angle, slantDistance);
    }
}
