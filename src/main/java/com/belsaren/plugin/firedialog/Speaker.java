/*
 * Tags a line with one of three sources, spotter, shooter or narrator, exposed through a shared
 * EnumEntries list in declaration order.
 */
package com.belsaren.plugin.firedialog;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Who a line is from. */
public enum Speaker {
    SPOTTER,
    SHOOTER,
    NARRATOR;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    Speaker() {
    }

    @NonNull
    public static EnumEntries<Speaker> getEntries() {
        return ENTRIES;
    }
}
