/*
 * Holds the two reference modes, SELF and OP, with their entries cached once for getEntries().
 */
package com.belsaren.plugin;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum OpReferenceMode {
    SELF,
    OP;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<OpReferenceMode> getEntries() {
        return ENTRIES;
    }
}
