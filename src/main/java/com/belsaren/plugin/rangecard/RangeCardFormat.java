/*
 * Enumerates the two export formats for a range card, PDF and PNG.
 */
package com.belsaren.plugin.rangecard;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Format eksportu karty strzeleckiej.
 */
public enum RangeCardFormat {

    PDF,
    PNG;

    /**
     * Created once at class load, in declaration order: PDF, then PNG.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<RangeCardFormat> getEntries() {
        return ENTRIES;
    }
}
