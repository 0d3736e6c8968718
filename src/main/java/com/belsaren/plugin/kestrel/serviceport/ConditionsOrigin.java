package com.belsaren.plugin.kestrel.serviceport;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Pochodzenie danych pogodowych.
 */
public enum ConditionsOrigin {

    /** Dane z portu serwisowego. */
    SERVICE_PORT,

    /** Dane z linku. */
    LINK;

    /**
     * Built once from values(), so getEntries() hands out the same list every call without copying
     * the array again.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<ConditionsOrigin> getEntries() {
        return ENTRIES;
    }
}
