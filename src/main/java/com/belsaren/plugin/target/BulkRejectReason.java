package com.belsaren.plugin.target;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Why the bulk import skipped a row of target reference points.
 */
public enum BulkRejectReason {
    /** The MGRS cell could not be parsed. */
    BAD_MGRS,
    /** There is nothing to take the reference point from. */
    NO_REFERENCE,
    /** The target is beyond the allowed range. */
    OUT_OF_RANGE,
    /** The limit on the number of targets is exceeded. */
    LIMIT;

    /**
     * The entries list is built once from values() when the class loads, so every getEntries call
     * returns the same list in declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<BulkRejectReason> getEntries() {
        return ENTRIES;
    }
}
