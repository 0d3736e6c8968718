package com.belsaren.plugin.voice;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** State of the voice manager. */
public enum VoiceState {
    /** The engine is not started / has been reset. */
    OFF,
    /** The engine is initializing. */
    LOADING,
    /** The engine is running. */
    LISTENING,
    /** The model is not installed. */
    NO_MODEL,
    /** The engine failed to start. */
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
