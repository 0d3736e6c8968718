package com.belsaren.plugin.settings;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Wybór języka interfejsu aplikacji.
 */
public enum LanguageChoice {

    /** Język systemu. */
    SYSTEM,

    /** Wymuszone polskie UI niezależnie od języka systemu. */
    POLISH,

    /** Wymuszone angielskie UI niezależnie od języka systemu. */
    ENGLISH;

    /**
     * Built once from values(); entries keep declaration order, SYSTEM first.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<LanguageChoice> getEntries() {
        return ENTRIES;
    }
}
