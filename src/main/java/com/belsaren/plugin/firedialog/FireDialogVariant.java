/*
 * Offers two dialog variants, CLASSIC and SPOTTER_OWNS_WIND; getEntries returns an EnumEntries
 * list built once from values() when the class initializes.
 */
package com.belsaren.plugin.firedialog;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Which dialog variant the cycle runs. */
public enum FireDialogVariant {
    CLASSIC,
    SPOTTER_OWNS_WIND;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    FireDialogVariant() {
    }

    @NonNull
    public static EnumEntries<FireDialogVariant> getEntries() {
        return ENTRIES;
    }
}
