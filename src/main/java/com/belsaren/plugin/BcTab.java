/*
 * Lists the plugin's seven tabs in declared order and exposes them as one Kotlin EnumEntries list
 * built once from values().
 */
package com.belsaren.plugin;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum BcTab {
    OP,
    TARGETS,
    RETICLE,
    TABLES,
    RIFLE,
    CONDITIONS,
    TOOLS;

    /**
     * Built once at class load and returned as the same instance by getEntries().
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<BcTab> getEntries() {
        return ENTRIES;
    }
}
