/*
 * Enumerates the two background choices for a rendered range card.
 */
package com.belsaren.plugin.rangecard;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Wybór tła wyrenderowanej karty strzeleckiej.
 */
public enum RangeCardBackground {

    WHITE,
    MAP;

    /**
     * Built once from values(), so every getEntries call returns this same list.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<RangeCardBackground> getEntries() {
        return ENTRIES;
    }
}
