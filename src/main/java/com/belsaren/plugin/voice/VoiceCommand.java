/*
 * Names the three command phrases the voice feature recognizes: NEXT, PREVIOUS and REPEAT.
 */
package com.belsaren.plugin.voice;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Recognized command phrases. */
public enum VoiceCommand { NEXT, PREVIOUS, REPEAT;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<VoiceCommand> getEntries() {
        return ENTRIES;
    }
}
