/*
 * Selects between two watch transports, BLE or COMPANION; getEntries returns both in declaration
 * order from an EnumEntries list built at class load.
 */
package com.belsaren.plugin.garmin;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Which watch transport to open. */
public enum WatchTransportKind {
    BLE,
    COMPANION;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    WatchTransportKind() {
    }

    @NonNull
    public static EnumEntries<WatchTransportKind> getEntries() {
        return ENTRIES;
    }
}
