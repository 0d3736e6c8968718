package com.belsaren.plugin.voice;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Состояние голосового менеджера. */
public enum VoiceState {
    /** Движок не запущен / сброшен. */
    OFF,
    /** Движок инициализируется. */
    LOADING,
    /** Движок работает. */
    LISTENING,
    /** Модель не установлена. */
    NO_MODEL,
    /** Движок не поднялся. */
    UNAVAILABLE;

    /**
     * Cached once at class load. The states cover both startup phases and the two terminal failure
     * kinds, missing model versus engine failure.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<VoiceState> getEntries() {
        return ENTRIES;
    }
}
