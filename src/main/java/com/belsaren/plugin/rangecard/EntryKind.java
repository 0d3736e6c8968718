package com.belsaren.plugin.rangecard;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Kategoria wiersza wyboru celów na karcie strzeleckiej — rozdziela listę
 * celów operacyjnych od markerów ATAK.
 */
public enum EntryKind {

    /** Cel operacyjny. */
    TARGET,

    /** Marker ATAK. */
    MARKER;

    /**
     * Built once from values(); TARGET comes before MARKER, matching declaration order in the
     * returned entries.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<EntryKind> getEntries() {
        return ENTRIES;
    }
}
