package com.belsaren.plugin.kestrel.serviceport;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Stan sesji połączenia z urządzeniem Kestrel.
 */
public enum SessionState {

    /** Brak uruchomionej sesji. */
    IDLE,

    /** Wyszukiwanie urządzenia. */
    SWEEPING,

    /** Odpytywanie urządzenia. */
    POLLING,

    /** Nie znaleziono urządzenia. */
    NO_TARGET;

    /**
     * Built once from values(); entries keep declaration order IDLE, SWEEPING, POLLING, NO_TARGET,
     * which ordinal-based code relies on.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<SessionState> getEntries() {
        return ENTRIES;
    }
}
