/*
 * The feed is either OFF or in MONITOR mode; getEntries returns these two constants from an
 * EnumEntries list created once from values().
 */
package com.belsaren.plugin.kestrel;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Mode of the Kestrel reading feed. */
public enum KestrelFeedMode {
    OFF,
    MONITOR;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    KestrelFeedMode() {
    }

    @NonNull
    public static EnumEntries<KestrelFeedMode> getEntries() {
        return ENTRIES;
    }
}
