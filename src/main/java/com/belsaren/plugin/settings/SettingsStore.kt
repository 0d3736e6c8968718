package com.belsaren.plugin.settings

import android.util.Log
import com.belsaren.plugin.firedialog.FireDialogVariant
import com.belsaren.plugin.firedialog.TargetOrder
import com.belsaren.plugin.garmin.WatchTransportKind

/**
 * Odczyt/zapis [PluginSettings] w prostym magazynie klucz-wartosc ([Storage]).
 * Wszystkie klucze maja prefiks `belsaren_`.
 *
 * Formaty wartosci:
 * * [KEY_LANGUAGE] - [LanguageChoice.name]; brak klucza/nierozpoznana nazwa > [LanguageChoice.SYSTEM].
 * * jednostki per wielkosc fizyczna: jeden klucz `belsaren_unit_<QUANTITY.name>` na kazda wielkosc
 *   ([UnitQuantity.entries]) z nazwa jednostki. Brak klucza albo nazwa spoza jednostek wielkosci >
 *   [UnitQuantity.modelUnit]. Wczytana mapa przechodzi przez [PluginSettings.normalizeUnits].
 * * [KEY_UDLR] - `Boolean.toString()`; brak klucza/nierozpoznana wartosc > `true`.
 * * [KEY_FIRE_DIALOG_VARIANT] - [FireDialogVariant.name]; brak klucza/nierozpoznana nazwa >
 *   [FireDialogVariant.CLASSIC].
 * * [KEY_TARGET_ORDER] - [TargetOrder.name]; brak/nierozpoznane > [TargetOrder.RIGHT].
 * * [KEY_TABLE_COLUMNS] - nazwy widocznych kolumn tabeli ([TableColumn]) rozdzielone przecinkiem
 *   (np. `"ELEVATION,DROP"`); PUSTY string to jawny wybor "zadnej kolumny". Brak klucza albo zapis bez
 *   ani jednej rozpoznanej nazwy > [TableColumn.DEFAULT].
 * * [KEY_TABLE_MIN] / [KEY_TABLE_MAX] / [KEY_TABLE_STEP] - tekstowe [Int] w metrach; brak/nierozpoznane >
 *   domyslne wartosci [TableDistances]. Wynik przechodzi przez [TableDistances.normalized].
 * * [KEY_HIGHLIGHT_SPEED_ZONES] - `Boolean.toString()`; brak klucza/nierozpoznana wartosc > `true`.
 * * [KEY_SHOW_BULLET_PATH] - `Boolean.toString()`; brak klucza/nierozpoznana wartosc > `false`.
 * * [KEY_WATCH_ENABLED] - `Boolean.toString()`; brak klucza/nierozpoznana wartosc > `false`.
 * * [KEY_VOICE_ENABLED] - `Boolean.toString()`; brak klucza/nierozpoznana wartosc > `false`.
 * * [KEY_WATCH_TRANSPORT] - [WatchTransportKind.name]; brak klucza/nierozpoznana nazwa >
 *   [WatchTransportKind.BLE].
 * * [KEY_SHOW_EFFECTIVE_RANGE] - `Boolean.toString()`; brak klucza/nierozpoznana wartosc > `false`.
 *
 * [warn] dostaje ostrzezenia o nierozpoznanych kolumnach tabeli; domyslnie trafiaja do `Log.w`.
 */
class SettingsStore(
    private val storage: Storage,
    private val warn: (text: String) -> Unit = { Log.w(TAG, it) },
) {

    /**
     * Minimalny magazyn klucz-wartosc; [getString] zwraca `defaultValue`, gdy klucza brak.
     */
    interface Storage {
        fun getString(key: String, defaultValue: String?): String?

        fun putString(key: String, value: String)
    }

    // Each field falls back to its own default on its own, so one corrupt or missing key never
    // discards the other settings.
    fun load(): PluginSettings {
        val language =
            storage.getString(KEY_LANGUAGE, null)?.let { name ->
                LanguageChoice.entries.firstOrNull { it.name == name }
            } ?: LanguageChoice.SYSTEM
        // A stored unit name is accepted only if it belongs to that quantity's own unit list. A
        // valid unit of a different quantity falls back to modelUnit.
        val units =
            PluginSettings.normalizeUnits(
                UnitQuantity.entries.associateWith { quantity ->
                    storage.getString(unitKey(quantity), null)
                        ?.let { name -> quantity.units.firstOrNull { it.name == name } }
                        ?: quantity.modelUnit
                },
            )
        // toBooleanStrictOrNull accepts only exactly "true" or "false". Any other spelling, such
        // as "TRUE" or "1", gives the default.
        val useUdlr =
            storage.getString(KEY_UDLR, null)?.toBooleanStrictOrNull() ?: true
        val fireDialogVariant =
            storage.getString(KEY_FIRE_DIALOG_VARIANT, null)
                ?.let { name -> FireDialogVariant.entries.firstOrNull { it.name == name } }
                ?: FireDialogVariant.CLASSIC
        val targetOrder =
            storage.getString(KEY_TARGET_ORDER, null)
                ?.let { name -> TargetOrder.entries.firstOrNull { it.name == name } }
                ?: TargetOrder.RIGHT
        val tableColumns = readTableColumns()
        // Each of the three numbers falls back separately, then normalized() repairs the
        // combination. For example, stored min 500, max 300 and step 30 load as min 500, max 600
        // and step 100.
        val tableDistances =
            TableDistances(
                minMeters = storage.getString(KEY_TABLE_MIN, null)?.toIntOrNull() ?: TableDistances.DEFAULT_MIN_METERS,
                maxMeters = storage.getString(KEY_TABLE_MAX, null)?.toIntOrNull() ?: TableDistances.DEFAULT_MAX_METERS,
                stepMeters = storage.getString(KEY_TABLE_STEP, null)?.toIntOrNull() ?: TableDistances.DEFAULT_STEP_METERS,
            )
                .normalized()
        val highlightSpeedZones =
            storage.getString(KEY_HIGHLIGHT_SPEED_ZONES, null)?.toBooleanStrictOrNull() ?: true
        val showBulletPath =
            storage.getString(KEY_SHOW_BULLET_PATH, null)?.toBooleanStrictOrNull() ?: false
        val watchEnabled =
            storage.getString(KEY_WATCH_ENABLED, null)?.toBooleanStrictOrNull() ?: false
        val voiceEnabled =
            storage.getString(KEY_VOICE_ENABLED, null)?.toBooleanStrictOrNull() ?: false
        val watchTransport =
            storage.getString(KEY_WATCH_TRANSPORT, null)
                ?.let { name -> WatchTransportKind.entries.firstOrNull { it.name == name } }
                ?: WatchTransportKind.BLE
        val showEffectiveRange =
            storage.getString(KEY_SHOW_EFFECTIVE_RANGE, null)?.toBooleanStrictOrNull() ?: false
        return PluginSettings(
            language = language,
            units = units,
            useUdlr = useUdlr,
            fireDialogVariant = fireDialogVariant,
            targetOrder = targetOrder,
            tableColumns = tableColumns,
            tableDistances = tableDistances,
            highlightSpeedZones = highlightSpeedZones,
            showBulletPath = showBulletPath,
            watchEnabled = watchEnabled,
            voiceEnabled = voiceEnabled,
            watchTransport = watchTransport,
            showEffectiveRange = showEffectiveRange,
        )
    }

    // Every key is written on every save, so a later load finds no missing keys and reads back
    // exactly these values.
    fun save(settings: PluginSettings) {
        storage.putString(KEY_LANGUAGE, settings.language.name)
        UnitQuantity.entries.forEach { quantity ->
            storage.putString(unitKey(quantity), settings.unitFor(quantity).name)
        }
        storage.putString(KEY_UDLR, settings.useUdlr.toString())
        storage.putString(KEY_FIRE_DIALOG_VARIANT, settings.fireDialogVariant.name)
        storage.putString(KEY_TARGET_ORDER, settings.targetOrder.name)
        // An empty set is stored as "". readTableColumns reads that back as an empty set, not as
        // the defaults, so the choice of no columns survives a round trip.
        storage.putString(KEY_TABLE_COLUMNS, settings.tableColumns.joinToString(SEPARATOR) { it.name })
        // The distances are normalized before writing, so the stored numbers already satisfy the
        // table limits. Normalizing them again on load leaves them unchanged.
        val tableDistances = settings.tableDistances.normalized()
        storage.putString(KEY_TABLE_MIN, tableDistances.minMeters.toString())
        storage.putString(KEY_TABLE_MAX, tableDistances.maxMeters.toString())
        storage.putString(KEY_TABLE_STEP, tableDistances.stepMeters.toString())
        storage.putString(KEY_HIGHLIGHT_SPEED_ZONES, settings.highlightSpeedZones.toString())
        storage.putString(KEY_SHOW_BULLET_PATH, settings.showBulletPath.toString())
        storage.putString(KEY_WATCH_ENABLED, settings.watchEnabled.toString())
        storage.putString(KEY_VOICE_ENABLED, settings.voiceEnabled.toString())
        storage.putString(KEY_WATCH_TRANSPORT, settings.watchTransport.name)
        storage.putString(KEY_SHOW_EFFECTIVE_RANGE, settings.showEffectiveRange.toString())
    }

    private fun unitKey(quantity: UnitQuantity) = "${PREFIX_UNIT}${quantity.name}"

    /**
     * Widoczne kolumny tabeli kalkulatora: brak klucza > domyslne ([TableColumn.DEFAULT]); pusty zapis >
     * pusty zestaw (swiadomy wybor "zadnej kolumny"). Nierozpoznane nazwy sa pomijane i zglaszane przez
     * [warn]; gdy zapis nie zawiera ani jednej poprawnej nazwy, wraca zestaw domyslny.
     */
    private fun readTableColumns(): Set<TableColumn> {
        val raw = storage.getString(KEY_TABLE_COLUMNS, null)
        if (raw == null) return TableColumn.DEFAULT
        // This check must come before split: "".split(",") gives [""], which would be warned about
        // as unknown and replaced by DEFAULT.
        if (raw.isEmpty()) return emptySet()

        // A trailing or doubled comma gives empty parts, and those are reported as unknown. For
        // example, "ELEVATION,,DROP" keeps ELEVATION and DROP and warns about "".
        val parts = raw.split(SEPARATOR)
        val named = parts.mapNotNull { part -> TableColumn.entries.firstOrNull { it.name == part } }
        val unknown = parts.filter { part -> TableColumn.entries.none { it.name == part } }
        if (unknown.isNotEmpty()) {
            warn("nierozpoznane kolumny tabeli: ${unknown.joinToString(", ")}")
        }
        // Falling back here keeps a fully unreadable value from turning silently into an empty
        // table. Only a literal "" means no columns.
        if (named.isEmpty()) {
            warn("zapis kolumn tabeli bez ani jednej rozpoznanej wartosci, wracam do zestawu domyslnego")
            return TableColumn.DEFAULT
        }
        // toSet drops duplicate names, so "DROP,DROP" gives a single column.
        return named.toSet()
    }

    private companion object {
        /** Prefiks kluczy jednostek per wielkosc fizyczna. */
        const val PREFIX_UNIT = "belsaren_unit_"

        const val KEY_LANGUAGE = "belsaren_language"

        /** Kolejnosc celow ([TargetOrder]). */
        const val KEY_TARGET_ORDER = "belsaren_target_order"

        /** Widoczne kolumny tabeli (nazwy [TableColumn] rozdzielone przecinkiem). */
        const val KEY_TABLE_COLUMNS = "belsaren_table_columns"

        /** Konfiguracja zakresu tabeli strzelniczej. */
        const val KEY_TABLE_MIN = "belsaren_table_min_meters"

        const val KEY_TABLE_MAX = "belsaren_table_max_meters"

        const val KEY_TABLE_STEP = "belsaren_table_step_meters"

        /** Flaga "podswietlaj strefy predkosci". */
        const val KEY_HIGHLIGHT_SPEED_ZONES = "belsaren_highlight_speed_zones"

        /** Flaga "pokazuj tor lotu pocisku". */
        const val KEY_SHOW_BULLET_PATH = "belsaren_show_bullet_path"

        /** Flaga "obsluga zegarka". */
        const val KEY_WATCH_ENABLED = "belsaren_watch_enabled"

        /** Flaga "zapowiedz glosowa". */
        const val KEY_VOICE_ENABLED = "belsaren_voice_enabled"

        /** Wybrany transport do zegarka ([WatchTransportKind]). */
        const val KEY_WATCH_TRANSPORT = "belsaren_watch_transport"

        const val KEY_UDLR = "belsaren_udlr"

        /** Wariant Fire Dialog ([FireDialogVariant]). */
        const val KEY_FIRE_DIALOG_VARIANT = "belsaren_fire_dialog_variant"

        /** Flaga "pokazuj zasieg skuteczny". */
        const val KEY_SHOW_EFFECTIVE_RANGE = "belsaren_show_effective_range"

        /**
         * Column names are enum names and never contain a comma, so this separator is unambiguous.
         */
        const val SEPARATOR = ","

        const val TAG = "BelsaRen/SettingsStore"
    }
}
