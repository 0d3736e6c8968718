package com.belsaren.plugin.kestrel;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Why a received link frame was rejected. */
public enum LinkRejectReason {
    /** The received buffer was too short. */
    BUFFER_TOO_SHORT;
    /**
     * Entry order follows declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    LinkRejectReason() {
    }

    @NonNull
    public static EnumEntries<LinkRejectReason> getEntries() {
        return ENTRIES;
    }
}
