package com.belsaren.plugin.kestrel.serviceport;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Powód odrzucenia ramki.
 */
public enum FrameRejectReason {

    /** Suma kontrolna CRC nie zgadza się. */
    BAD_CRC,

    /** Ramka zbyt krótka. */
    TOO_SHORT;

    /**
     * Built once from values() at class load; entry order matches declaration order, BAD_CRC
     * first.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<FrameRejectReason> getEntries() {
        return $ENTRIES;
    }
}
