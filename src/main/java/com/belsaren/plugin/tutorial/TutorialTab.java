package com.belsaren.plugin.tutorial;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The tab of the plug-in's panel that a tutorial step belongs to.
 */
public enum TutorialTab {
    /**
     * Declaration order matches the grouping order in TutorialSteps. Reordering constants without
     * reordering the steps splits the tab groups.
     */
    RIFLE,
    CONDITIONS,
    OP,
    TARGETS,
    TABLES,
    TOOLS;

    /**
     * Built once from values(), so entries keep declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<TutorialTab> getEntries() {
        return ENTRIES;
    }
}
