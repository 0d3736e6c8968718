package com.belsaren.plugin.vortex;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Классификация BLE-пакетов Vortex по принадлежности к сессии.
 */
public enum VortexRoute {
    /** Принадлежит нашей сессии. */
    OWN_NETWORK,
    /** BLE-пакет не в нашей сессии — нужен takeover. */
    NEEDS_TAKEOVER,
    /** Пакет игнорируется. */
    IGNORE;

    /**
     * Entries are cached once, in declaration order. Routing code that branches on ordinal depends
     * on this order staying as it is.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<VortexRoute> getEntries() {
        return ENTRIES;
    }
}
