/*
 * Builds a Mil-Dot reticle as lines and dots in mil coordinates centred on the origin. Thin
 * crosshairs cover the dotted span, thick arms run beyond it out to the extent, and each arm
 * carries five dots. The stateless singleton returns a new ReticleSpec on every call.
 */
package com.belsaren.plugin.reticle;

import atak.core.aqp;

import java.util.ArrayList;

/** Siatka celownicza Mil-Dot. */
public final class MilDotReticle {

    /** Singleton. */
    @aqp
    public static final MilDotReticle INSTANCE = new MilDotReticle();

    /** Nazwa siatki. */
    @aqp
    public static final String NAME = "Mil-Dot";

    private static final double THIN_LINE_MIL = 0.05;

    private static final double THICK_LINE_MIL = 0.5;

    private static final double DOT_RADIUS_MIL = 0.125;

    private static final int DOTS_PER_ARM = 5;

    private MilDotReticle() {
    }

    /** Buduje elementy siatki Mil-Dot dla zadanego zasięgu. */
    @aqp
    public final ReticleSpec spec(double extentMil) {
        ArrayList<ReticleElement> elements = new ArrayList<>();

        // Clamped to at least the dotted span. For extentMil 3, halfExt is 5, so no thick arms are
        // drawn, though the spec still records 3.
        double halfExt = Math.max(extentMil, DOTS_PER_ARM);
        final double dotSpan = DOTS_PER_ARM;
        // Cienkie osie celownika w zakresie kropek.
        elements.add(new ReticleElement.Line(-dotSpan, 0.0, dotSpan, 0.0, THIN_LINE_MIL));
        elements.add(new ReticleElement.Line(0.0, -dotSpan, 0.0, dotSpan, THIN_LINE_MIL));

        // Grube ramiona od końca kropek do granicy zasięgu.
        if (halfExt > dotSpan) {
            elements.add(new ReticleElement.Line(-halfExt, 0.0, -dotSpan, 0.0, THICK_LINE_MIL));
            elements.add(new ReticleElement.Line(dotSpan, 0.0, halfExt, 0.0, THICK_LINE_MIL));
            elements.add(new ReticleElement.Line(0.0, -halfExt, 0.0, -dotSpan, THICK_LINE_MIL));
            elements.add(new ReticleElement.Line(0.0, dotSpan, 0.0, halfExt, THICK_LINE_MIL));
        }

        // Dots sit at whole mils 1 to 5 on each of the four half-axes, giving 20 dots, with none
        // at the centre.
        for (int k = 1; k <= DOTS_PER_ARM; k++) {
            double d = k;
            elements.add(new ReticleElement.Dot(-d, 0.0, DOT_RADIUS_MIL));
            elements.add(new ReticleElement.Dot(d, 0.0, DOT_RADIUS_MIL));
            elements.add(new ReticleElement.Dot(0.0, -d, DOT_RADIUS_MIL));
            elements.add(new ReticleElement.Dot(0.0, d, DOT_RADIUS_MIL));
        }

        return new ReticleSpec(NAME, extentMil, elements);
    }
}
