/*
 * Lists the twenty-one dialog lines as constants with empty argument lists; getEntries returns
 * them in declaration order, running from target, range, elevation and wind calls with their
 * acknowledgements, through readiness and firing, to the wind-stream, hit, miss and corrected-hold
 * lines.
 */
package com.belsaren.plugin.firedialog;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Identifies each line of the fire direction dialog. */
public enum FireDialogLineKey {
    TARGET_CALL(
    ),
    TARGET_ACK(
    ),
    RANGE_CALL(
    ),
    RANGE_ACK(
    ),
    ELEVATION_CALL(
    ),
    ELEVATION_ACK(
    ),
    WIND_CALL(
    ),
    WIND_ACK(
    ),
    SHOOTER_READY(
    ),
    SPOTTER_READY(
    ),
    STAND_BY(
    ),
    SEND_IT(
    ),
    BANG(
    ),
    READY(
    ),
    WIND_STREAM_CALL(
    ),
    WIND_STREAM_VALUE(
    ),
    WIND_STREAM_NOTE(
    ),
    HIT(
    ),
    MISS_CALL(
    ),
    MISS_ACK(
    ),
    CORRECTED_HOLD(
    ),;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    FireDialogLineKey() {
    }

    @NonNull
    public static EnumEntries<FireDialogLineKey> getEntries() {
        return ENTRIES;
    }
}
