/*
 * Enumerates the four outcomes a ballistic calculation can report, and exposes them through a
 * Kotlin EnumEntries list built once from values() in declaration order.
 */
package com.belsaren.plugin.ballistic;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

// Status wyniku obliczen balistycznych.
public enum StatusObliczenia {
    ROZWIAZANE,
    POZA_ZAKRESEM,
    BRAK_DANYCH,
    UCIETE;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    StatusObliczenia() {
    }

    @NonNull
    public static EnumEntries<StatusObliczenia> getEntries() {
        return ENTRIES;
    }
}
