/*
 * Declares four coarse link states, OFF, ADVERTISING, CONNECTED and UNAVAILABLE, and exposes them
 * in that order through an EnumEntries list built once from values().
 */
package com.belsaren.plugin.garmin;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Coarse connection state of the watch link. */
public enum WatchLinkState {
    OFF,
    ADVERTISING,
    CONNECTED,
    UNAVAILABLE;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    WatchLinkState() {
    }

    @NonNull
    public static EnumEntries<WatchLinkState> getEntries() {
        return ENTRIES;
    }
}
