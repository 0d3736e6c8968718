package com.belsaren.plugin.sector;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Klucze błędów walidacji parametrów sektora ostrzału.
 */
public enum SectorError {

    AXIS_RANGE,
    WIDTH_RANGE,

    /** Zasięg poza dozwolonym zakresem. */
    RANGE_RANGE;

    /**
     * Built once from values(); the same entries list is returned on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<SectorError> getEntries() {
        return ENTRIES;
    }
}
