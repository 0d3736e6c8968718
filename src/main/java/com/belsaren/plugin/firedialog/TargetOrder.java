/*
 * Three target orderings are available, right, left and nearest; getEntries returns them as an
 * EnumEntries list built once from values().
 */
package com.belsaren.plugin.firedialog;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Which order targets are taken. */
public enum TargetOrder {
    RIGHT,
    LEFT,
    NEAREST;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    TargetOrder() {
    }

    @NonNull
    public static EnumEntries<TargetOrder> getEntries() {
        return ENTRIES;
    }
}
