/*
 * Declares five connection states, DISCONNECTED, SCANNING, BONDING, CONNECTED and NO_DATA, and
 * exposes them in declaration order through an EnumEntries list built once from values().
 */
package com.belsaren.plugin.kestrel;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Kestrel connection state. */
public enum KestrelConnectionState {
    DISCONNECTED,
    SCANNING,
    BONDING,
    CONNECTED,
    NO_DATA;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    KestrelConnectionState() {
    }

    @NonNull
    public static EnumEntries<KestrelConnectionState> getEntries() {
        return ENTRIES;
    }
}
