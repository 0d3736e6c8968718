/*
 * Names the six weather values a reading can carry, wind speed and direction, temperature,
 * pressure, humidity and density altitude, returned in declaration order by getEntries.
 */
package com.belsaren.plugin.kestrel;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Weather values carried by a Kestrel reading. */
public enum WeatherField {
    WIND_SPEED,
    WIND_DIRECTION,
    TEMPERATURE,
    PRESSURE,
    HUMIDITY,
    DENSITY_ALTITUDE;
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    WeatherField() {
    }

    @NonNull
    public static EnumEntries<WeatherField> getEntries() {
        return ENTRIES;
    }
}
