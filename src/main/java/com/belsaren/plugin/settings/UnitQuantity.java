package com.belsaren.plugin.settings;

import atak.core.aqp;

import com.belsaren.plugin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Kategoria (fizyczna wielkość) grupująca warianty tej samej wielkości
 * w ramach {@link MeasurementUnit}.
 */
public enum UnitQuantity {

    /** Odległość. */
    DISTANCE(R.string.bc_quantity_distance),

    /** Wysokość montażu celownika. */
    SCOPE_HEIGHT(R.string.bc_quantity_scope_height),

    /** Prędkość pocisku. */
    VELOCITY(R.string.bc_quantity_velocity),

    /** Prędkość wiatru. */
    WIND_SPEED(R.string.bc_quantity_wind_speed),

    /** Masa pocisku. */
    BULLET_WEIGHT(R.string.bc_quantity_bullet_weight),

    /** Skok gwintu lufy. */
    TWIST_RATE(R.string.bc_quantity_twist_rate),

    /** Temperatura. */
    TEMPERATURE(R.string.bc_quantity_temperature),

    /** Ciśnienie atmosferyczne. */
    PRESSURE(R.string.bc_quantity_pressure),

    /** Wysokość celu. */
    TARGET_HEIGHT(R.string.bc_quantity_target_height),

    /** Nastawa kątowa. */
    ANGULAR_SETTING(R.string.bc_quantity_angular_setting),

    /** Wartość jednego kliknięcia celownika. */
    CLICK_VALUE(R.string.bc_quantity_click_value);

    /**
     * Built once from values(); the same entries list is returned on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final int labelResId;

    UnitQuantity(int labelResId) {
        this.labelResId = labelResId;
    }

    /** Identyfikator zasobu etykiety wielkości. */
    public final int getLabelResId() {
        return labelResId;
    }

    /**
     * Jednostka modelowa kategorii — pierwszy wariant z
     * {@link MeasurementUnit#isModelUnit()}.
     */
    @aqp
    public final MeasurementUnit getModelUnit() {
        // Scans in MeasurementUnit declaration order, so the first matching model unit wins if
        // several are marked.
        for (MeasurementUnit u : MeasurementUnit.values()) {
            if (u.getQuantity() == this && u.isModelUnit()) {
                return u;
            }
        }
        // Reached only when no MeasurementUnit of this quantity is marked as the model unit.
        throw new NoSuchElementException("Array contains no element matching the predicate.");
    }

    /** Wszystkie warianty kategorii, w kolejności deklaracji enuma. */
    @aqp
    public final List<MeasurementUnit> getUnits() {
        // A fresh list is built each call; an empty list results when no unit belongs to this
        // quantity.
        ArrayList<MeasurementUnit> units = new ArrayList<>();
        for (MeasurementUnit u : MeasurementUnit.values()) {
            if (u.getQuantity() == this) {
                units.add(u);
            }
        }
        return units;
    }

    @aqp
    public static EnumEntries<UnitQuantity> getEntries() {
        return ENTRIES;
    }
}
