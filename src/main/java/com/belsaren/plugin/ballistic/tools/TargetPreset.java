/*
 * Each constant carries a fixed width and height in centimetres, readable directly or converted
 * into a TargetSize.
 */
package com.belsaren.plugin.ballistic.tools;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Target silhouette dimensions in centimetres. */
public enum TargetPreset {
    HEAD(
            20.0,
            25.0
    ),
    TORSO(
            30.0,
            60.0
    ),
    SILHOUETTE(
            50.0,
            180.0
    ),
    VEHICLE(
            200.0,
            180.0
    ),
    /**
     * Both dimensions are zero, so its TargetSize is 0 by 0.
     */
    CUSTOM(
            0.0,
            0.0
    );
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final double heightCm;
    private final double widthCm;

    /**
     * Arguments come width first, then height, so HEAD is 20 cm wide and 25 cm tall; the fields
     * are declared in the reverse order.
     */
    TargetPreset(double widthCm, double heightCm) {
        this.widthCm = widthCm;
        this.heightCm = heightCm;
    }

    public final double getHeightCm() {
        return heightCm;
    }

    public final double getWidthCm() {
        return widthCm;
    }

    @NonNull
    public final TargetSize toTargetSize() {
        // Builds a new TargetSize on each call, passing width before height.
        return new TargetSize(widthCm, heightCm);
    }

    @NonNull
    public static EnumEntries<TargetPreset> getEntries() {
        return ENTRIES;
    }
}
