package com.belsaren.plugin.rangecard;

import atak.core.aqp;
import atak.core.aqq;

import java.util.List;

/**
 * Dane wymagane do złożenia karty strzeleckiej.
 */
public interface RangeCardDataSource {

    /** Etykieta profilu uzbrojenia w nagłówku karty. */
    @aqp
    String rifleProfileLabel();

    /** Sformatowany znacznik czasu wygenerowania karty. */
    @aqp
    String createdAtLabel();

    /** Sformatowana etykieta warunków pogodowych. */
    @aqp
    String weatherLabel();

    /** Cele operacyjne. */
    @aqp
    List<RangeCardPointInput> opTargets();

    /** Markery ATAK. */
    @aqp
    List<RangeCardPointInput> atakMarkers();

    /** Rozwiązuje strzał dla zadanej odległości i kąta, z wiatrem względem azymutu punktu. */
    @aqp
    ShotSolutionInput solveShot(double rangeM, double elevationAngleDeg, double azimuthDeg);

    /** Etykiety karty. */
    @aqp
    RangeCardLabels labels();

    /** Współrzędne MGRS stanowiska operatora. */
    @aqp
    String opMgrs();

    /** Wysokość stanowiska operatora w metrach albo null. */
    @aqq
    Double opAltitudeMeters();
}
