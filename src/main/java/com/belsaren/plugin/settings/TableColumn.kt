package com.belsaren.plugin.settings

import com.belsaren.plugin.R

/**
 * Kolumna tabeli kalkulatora odleglosci. Zestaw widocznych kolumn jest konfigurowalny z ustawien;
 * kazda kolumna ma stala szerokosc ([widthDp]).
 *
 * [labelResId] to naglowek w tabeli, [settingsLabelResId] to etykieta w ustawieniach.
 *
 * Widoczne domyslnie: ELEVATION, WINDAGE, TIME_OF_FLIGHT, WEZ, DANGER_SPACE; [DROP] jest domyslnie ukryta.
 */
enum class TableColumn(
    val labelResId: Int,
    val settingsLabelResId: Int,
    val widthDp: Int,
    val visibleByDefault: Boolean,
) {
    /**
     * The enum names are persisted by SettingsStore. Renaming an entry makes old saved values
     * unrecognized, and they are dropped with a warning.
     */
    ELEVATION(R.string.bc_table_col_elevation, R.string.bc_settings_col_elevation, widthDp = 62, visibleByDefault = true),

    WINDAGE(R.string.bc_table_col_direction, R.string.bc_settings_col_windage, widthDp = 60, visibleByDefault = true),

    DROP(R.string.bc_table_col_drop, R.string.bc_settings_col_drop, widthDp = 62, visibleByDefault = false),

    TIME_OF_FLIGHT(R.string.bc_table_col_tof, R.string.bc_settings_col_tof, widthDp = 48, visibleByDefault = true),

    WEZ(R.string.bc_op_col_wez_short, R.string.bc_settings_col_wez, widthDp = 48, visibleByDefault = true),

    DANGER_SPACE(R.string.bc_table_col_ds, R.string.bc_settings_col_ds, widthDp = 80, visibleByDefault = true),
    ;

    companion object {
        /** Szerokosc kolumny dystansu (dp). */
        const val DISTANCE_COLUMN_WIDTH_DP = 52

        /** Domyslny zestaw = wszystkie kolumny z [visibleByDefault]. */
        val DEFAULT: Set<TableColumn> = entries.filter { it.visibleByDefault }.toSet()
    }
}
