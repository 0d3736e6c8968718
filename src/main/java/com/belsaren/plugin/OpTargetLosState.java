/*
 * Holds the three OP-to-target line-of-sight states, including UNKNOWN, with their entries cached
 * once for getEntries().
 */
package com.belsaren.plugin;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OpTargetLosState {
    CLEAR,
    OBSTRUCTED,
    UNKNOWN;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<OpTargetLosState> getEntries() {
        return ENTRIES;
    }
}
