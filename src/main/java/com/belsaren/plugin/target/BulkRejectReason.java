package com.belsaren.plugin.target;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Причина, по которой bulk-импорт пропустил строку реперов.
 */
public enum BulkRejectReason {
    /** Ячейку MGRS не удалось распарсить. */
    BAD_MGRS,
    /** Нечем задать точку отсчёта. */
    NO_REFERENCE,
    /** Цель вне допустимой дальности. */
    OUT_OF_RANGE,
    /** Превышен лимит числа целей. */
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
