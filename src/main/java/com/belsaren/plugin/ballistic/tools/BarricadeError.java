/*
 * Names the three reasons a barricade firing port check can fail; getEntries returns a shared
 * EnumEntries list created once from values(), so it follows declaration order.
 */
package com.belsaren.plugin.ballistic.tools;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Reasons a barricade firing port check cannot be solved. */
public enum BarricadeError {
    PORT_BEYOND_TARGET,
    PORT_TOO_CLOSE,
    INVALID_INPUT;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    BarricadeError() {
    }

    @NonNull
    public static EnumEntries<BarricadeError> getEntries() {
        return ENTRIES;
    }
}
