/*
 * Holds the plugin's settings as an immutable value: each with* method returns a changed copy, so
 * callers must store the returned instance. The unit map may be partial, because unitFor falls
 * back to each quantity's model unit and matchingPreset compares those resolved units against the
 * presets. The init check and withUnit both throw on a unit stored under a quantity it does not
 * belong to, while normalizeUnits repairs such a map instead.
 */
package com.belsaren.plugin.settings

import com.belsaren.plugin.firedialog.FireDialogVariant
import com.belsaren.plugin.firedialog.TargetOrder
import com.belsaren.plugin.garmin.WatchTransportKind

// Komplet ustawień wtyczki. Każda jednostka w mapie musi należeć do wielkości, pod którą jest zapisana.
data class PluginSettings(
    val language: LanguageChoice,
    val units: Map<UnitQuantity, MeasurementUnit>,
    val useUdlr: Boolean = true,
    val fireDialogVariant: FireDialogVariant = FireDialogVariant.CLASSIC,
    val targetOrder: TargetOrder = TargetOrder.RIGHT,
    val tableColumns: Set<TableColumn> = TableColumn.DEFAULT,
    val tableDistances: TableDistances = TableDistances.DEFAULT,
    val highlightSpeedZones: Boolean = true,
    val showBulletPath: Boolean = false,
    val watchEnabled: Boolean = false,
    val voiceEnabled: Boolean = false,
    val watchTransport: WatchTransportKind = WatchTransportKind.BLE,
    val showEffectiveRange: Boolean = false
) {
    /**
     * Runs on every construction, copy() included, so any with* call that produces a mismatched
     * map throws IllegalArgumentException.
     */
    init {
        for ((quantity, unit) in units) {
            require(unit.quantity == quantity) {
                "jednostka ${unit.name} nalezy do wielkosci ${unit.quantity}, nie do $quantity"
            }
        }
    }

    /**
     * A quantity absent from the map reads as its model unit, so an empty map behaves as if it
     * held the model unit for every quantity.
     */
    fun unitFor(quantity: UnitQuantity): MeasurementUnit = units[quantity] ?: quantity.modelUnit

    /**
     * Returns the first preset in enum order whose unit equals the resolved unit for every
     * quantity, or null when none does; missing map entries count as model units during the
     * comparison.
     */
    fun matchingPreset(): UnitPreset? = UnitPreset.values().firstOrNull { preset ->
        UnitQuantity.values().all { quantity -> preset.units()[quantity] == unitFor(quantity) }
    }

    fun withUnit(quantity: UnitQuantity, unit: MeasurementUnit): PluginSettings {
        require(unit.quantity == quantity) { "jednostka ${unit.name} nalezy do wielkosci ${unit.quantity}, nie do $quantity" }
        // Adds or replaces a single entry and keeps the units of all other quantities.
        return copy(units = units + (quantity to unit))
    }

    /**
     * Replaces the whole map, which drops any per-quantity choices made earlier with withUnit.
     */
    fun withPreset(preset: UnitPreset): PluginSettings = copy(units = preset.units())

    fun withLanguage(language: LanguageChoice): PluginSettings = copy(language = language)

    fun withUdlr(value: Boolean): PluginSettings = copy(useUdlr = value)

    fun withFireDialogVariant(variant: FireDialogVariant): PluginSettings = copy(fireDialogVariant = variant)

    fun withTargetOrder(order: TargetOrder): PluginSettings = copy(targetOrder = order)

    fun showsTableColumn(column: TableColumn): Boolean = column in tableColumns

    /**
     * Because this is a set, enabling a column already shown or disabling one already hidden
     * leaves the settings unchanged.
     */
    fun withTableColumn(column: TableColumn, enabled: Boolean): PluginSettings =
        copy(tableColumns = if (enabled) tableColumns + column else tableColumns - column)

    /**
     * Distances set through this method are stored only after normalized(); passing them straight
     * to the constructor skips that step.
     */
    fun withTableDistances(distances: TableDistances): PluginSettings = copy(tableDistances = distances.normalized())

    fun withHighlightSpeedZones(value: Boolean): PluginSettings = copy(highlightSpeedZones = value)

    fun withShowBulletPath(value: Boolean): PluginSettings = copy(showBulletPath = value)

    fun withWatchEnabled(value: Boolean): PluginSettings = copy(watchEnabled = value)

    fun withVoiceEnabled(value: Boolean): PluginSettings = copy(voiceEnabled = value)

    fun withWatchTransport(value: WatchTransportKind): PluginSettings = copy(watchTransport = value)

    fun withShowEffectiveRange(value: Boolean): PluginSettings = copy(showEffectiveRange = value)

    companion object {
        // Starts from the MIXED preset units, with every other field at its declared default.
        val DEFAULT = PluginSettings(
            language = LanguageChoice.SYSTEM,
            units = UnitPreset.MIXED.units()
        )

        // Brakujące lub nienależące do danej wielkości jednostki zastępuje jednostką modelu.
        fun normalizeUnits(units: Map<UnitQuantity, MeasurementUnit>): Map<UnitQuantity, MeasurementUnit> =
            UnitQuantity.values().associateWith { quantity ->
                units[quantity]?.takeIf { it.quantity == quantity } ?: quantity.modelUnit
            }
    }
}
