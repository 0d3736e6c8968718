package com.belsaren.plugin.ballistic.tools;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Error sources considered by the Weapon Effective Zone (WEZ) calculation. */
public enum WezErrorSource {
    RIFLE,
    WIND,
    MUZZLE_VELOCITY,
    RANGE;

    /**
     * Entry order follows declaration order, so reordering constants changes iteration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    WezErrorSource() {
    }

    @NonNull
    public static EnumEntries<WezErrorSource> getEntries() {
        return ENTRIES;
    }
}
