package com.belsaren.plugin.vortex;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Classifies Vortex BLE packets by whether they belong to the session.
 */
public enum VortexRoute {
    /** Belongs to our session. */
    OWN_NETWORK,
    /** BLE packet not in our session: a takeover is needed. */
    NEEDS_TAKEOVER,
    /** The packet is ignored. */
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
