package com.belsaren.plugin.ballistic.tools;

import atak.core.NonNull;

/** Supplies a MIL solution for a given shot. */
public interface ShotSolutionProvider {
    /**
     * Must return a solution object even for inputs it cannot solve.
     */
    @NonNull
    MilSolution solve(
            double distanceToTargetM,
            double angleToTargetDegrees,
            double crossWindMs
    );
}
