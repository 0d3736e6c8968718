package com.belsaren.plugin.reticle;

import atak.core.aqp;

import java.util.ArrayList;

/**
 * Siatka Choinka MRAD — pozioma skala co 0,5 mil oraz drzewko rzędów kropek
 * wzdłuż osi pionowej.
 */
public final class TreeReticle {

    /** Singleton. */
    @aqp
    public static final TreeReticle INSTANCE = new TreeReticle();

    /** Nazwa siatki. */
    @aqp
    public static final String NAME = "Choinka MRAD";

    /** Półdługość cienkiej osi poziomej. */
    private static final double HORIZONTAL_ARM_MIL = 5.0;

    /** Długość osi pionowej po stronie przeciwnej do drzewka. */
    private static final double UPPER_ARM_MIL = 3.0;

    private static final double THIN_LINE_MIL = 0.05;

    private static final double THICK_LINE_MIL = 0.5;

    private static final double DOT_RADIUS_MIL = 0.08;

    /** Półdługość kreski rzędu. */
    private static final double ROW_TICK_MIL = 0.12;

    private static final double TREE_STEP_MIL = 0.5;

    /** Przyrost półszerokości rzędu na każdy mil głębokości. */
    private static final double TREE_SPREAD_PER_MIL = 0.5;

    /** Pierwszy rząd drzewka (mil). */
    private static final int TREE_FIRST_ROW_MIL = 2;

    /** Ostatni rząd drzewka (mil). */
    private static final int TREE_DEPTH_MIL = 12;

    private TreeReticle() {
    }

    /** Czy wartość jest pełnym milem. */
    private final boolean isWholeMil(double mil) {
        // Tolerance absorbs the error from repeatedly adding 0.5, so values like 2.0000000001
        // still count as whole.
        return Math.abs(mil - Math.round(mil)) < 1e-9;
    }

    /** Buduje elementy siatki Choinka MRAD dla zadanego zasięgu. */
    @aqp
    public final ReticleSpec spec(double extentMil) {
        ArrayList<ReticleElement> elements = new ArrayList<>();

        // The horizontal scale is always drawn to ±5 mil even if extentMil is smaller.
        double halfExt = Math.max(extentMil, HORIZONTAL_ARM_MIL);

        // Cienka oś pozioma do 5 mil.
        elements.add(new ReticleElement.Line(
                -HORIZONTAL_ARM_MIL, 0.0, HORIZONTAL_ARM_MIL, 0.0, THIN_LINE_MIL));

        // Oś pionowa od ostatniego rzędu drzewka do końca ramienia przeciwnego.
        elements.add(new ReticleElement.Line(
                0.0, -TREE_DEPTH_MIL, 0.0, UPPER_ARM_MIL, THIN_LINE_MIL));

        // Grube ramiona poziome od 5 mil do granicy zasięgu.
        if (halfExt > HORIZONTAL_ARM_MIL) {
            elements.add(new ReticleElement.Line(
                    -halfExt, 0.0, -HORIZONTAL_ARM_MIL, 0.0, THICK_LINE_MIL));
            elements.add(new ReticleElement.Line(
                    HORIZONTAL_ARM_MIL, 0.0, halfExt, 0.0, THICK_LINE_MIL));
        }

        // Podziałki co 0,5 mil po obu stronach; pełne mile dłuższe (0,3), połówki krótsze (0,15).
        for (double x = TREE_STEP_MIL; x <= HORIZONTAL_ARM_MIL + 1e-9; x += TREE_STEP_MIL) {
            // Ticks point upward (positive y), away from the tree below the axis.
            double tick = isWholeMil(x) ? 0.30 : 0.15;
            elements.add(new ReticleElement.Line(-x, 0.0, -x, tick, THIN_LINE_MIL));
            elements.add(new ReticleElement.Line(x, 0.0, x, tick, THIN_LINE_MIL));
        }

        // Drzewko: rząd j na wysokości −j, z kropkami co 0,5 mil do półszerokości j × 0,5 mil.
        for (int j = TREE_FIRST_ROW_MIL; j <= TREE_DEPTH_MIL; j++) {
            // Rows are placed below the centre at negative y, one per whole mil from 2 to 12.
            double y = -j;
            // Example: row 6 has half-width 3 mil, so 6 dots per side at 0.5 … 3.0 mil.
            double halfWidth = j * TREE_SPREAD_PER_MIL;
            elements.add(new ReticleElement.Line(
                    -ROW_TICK_MIL, y, ROW_TICK_MIL, y, THIN_LINE_MIL));
            // No dot at x = 0; the centre of each row is marked by the short row tick instead.
            for (double x = TREE_STEP_MIL; x <= halfWidth + 1e-9; x += TREE_STEP_MIL) {
                elements.add(new ReticleElement.Dot(-x, y, DOT_RADIUS_MIL));
                elements.add(new ReticleElement.Dot(x, y, DOT_RADIUS_MIL));
            }
        }

        return new ReticleSpec(NAME, extentMil, elements);
    }
}
