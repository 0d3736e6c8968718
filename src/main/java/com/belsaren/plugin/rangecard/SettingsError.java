/*
 * Enumerates the validation error codes for range card settings; the constants carry no data
 * beyond their names.
 */
package com.belsaren.plugin.rangecard;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Kody błędów walidacji ustawień karty strzeleckiej.
 */
public enum SettingsError {

    ARC_COUNT_RANGE,
    SPACING_RANGE,
    SPACING_STEP,
    AZIMUTH_RANGE;

    /**
     * The cached entries keep declaration order, matching values().
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<SettingsError> getEntries() {
        return ENTRIES;
    }
}
