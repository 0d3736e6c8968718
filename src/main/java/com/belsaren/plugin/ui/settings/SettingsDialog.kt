/*
 * Builds the plugin's settings window as a tab bar above a fixed-height scroll area, and rebuilds
 * that area's views each time a tab is selected. Each settings control takes its initial state
 * from the current() supplier. When the user changes a control, it passes a new PluginSettings,
 * built from a fresh current() call, to onChanged; range fields do this when they lose focus.
 * Spinner and radio listeners ignore the first selection callback, calls made while
 * suppressSelectionEvents is set, ids or positions outside their option lists, and, in most rows,
 * choices equal to the stored value. Unit spinners and range fields are kept in maps, so a preset
 * choice or a corrected bound can update visible controls in place. show() must run first, because
 * it creates the container that renderTab fills.
 */
package com.belsaren.plugin.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.belsaren.plugin.R
import com.belsaren.plugin.firedialog.FireDialogVariant
import com.belsaren.plugin.firedialog.TargetOrder
import com.belsaren.plugin.garmin.WatchTransportKind
import com.belsaren.plugin.settings.LanguageChoice
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.TableColumn
import com.belsaren.plugin.settings.TableDistances
import com.belsaren.plugin.settings.UnitPreset
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.ui.common.DialogTabBar
import com.belsaren.plugin.ui.common.showRequester
import com.belsaren.plugin.voice.VoiceGrammar
import kotlin.math.min

/**
 * Okno ustawień wtyczki: jednostki i presety, system notacji, kolumny tabel,
 * zegarek i głos. Każda zmiana zapisywana natychmiast, sekcje pogrupowane
 * zakładkami.
 */
class SettingsDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    private val current: () -> PluginSettings,
    private val onChanged: (PluginSettings) -> Unit,
    /** Wywoływane przyciskiem parowania zegarka. */
    private val onPairWatch: () -> Unit = {},
    /** Aktualny opis stanu rozpoznawania mowy, pokazywany w zakładce zegarka. */
    private val voiceStatus: () -> String = { "" },
) {

    // Set only by refreshUnitSpinners while it moves unit spinners to match a preset. The
    // onSelection handlers and the watch transport group return early while it is set.
    private var suppressSelectionEvents = false
    // Assigned in show(). The bar reaches renderTab through its onSelected callback, not through
    // this field.
    private var tabBar: DialogTabBar<SettingsTab>? = null
    // Container that renderTab empties and refills. It stays null until show() runs, and renderTab
    // does nothing in that case.
    private var tabContent: LinearLayout? = null
    // Scroll view around tabContent. It is reset to the top after every render, so a new tab does
    // not open at the previous tab's scroll offset.
    private var tabScroll: ScrollView? = null
    // Referencje do spinnerów jednostek — po zastosowaniu presetu odświeżane
    // bez ponownego zbudowania całego okna.
    private val unitSpinners = mutableMapOf<UnitQuantity, Spinner>()
    // Pola edycji granic zakresu tabel — odświeżane po korekcie wpisanej
    // wartości.
    private val distanceFields = mutableMapOf<DistanceBound, EditText>()

    /** Przełącznik rysowania toru pocisku na mapie, z podpowiedzią. */
    private fun bulletPathRow(): View {
        // isChecked is assigned before the listener is attached, so applying the stored value does
        // not echo back through onChanged. The listener builds on a fresh current(), not on the
        // settings read here.
        val checkbox = CheckBox(activity).apply {
            isChecked = current().showBulletPath
            text = pluginContext.getString(R.string.bc_settings_show_bullet_path)
            setOnCheckedChangeListener { _, value ->
                onChanged(current().withShowBulletPath(value))
            }
        }
        // A checkbox stacked over an 11sp hint, indented 8dp on both sides. The effective range,
        // speed zone and voice rows use the same layout.
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(checkbox)
            addView(
                TextView(activity).apply {
                    text = pluginContext.getString(R.string.bc_settings_show_bullet_path_hint)
                    textSize = 11f
                    setPadding(dp(8), 0, dp(8), dp(6))
                },
            )
        }
    }

    /** Checkbox widoczności jednej kolumny tabeli. */
    private fun columnRow(column: TableColumn): View {
        // Uses a click listener instead of a checked-change listener, so only user taps save. The
        // tap has already toggled isChecked when the listener runs, so isChecked is the new
        // visibility for this column.
        val checkbox = CheckBox(activity).apply {
            isChecked = current().showsTableColumn(column)
            setOnClickListener { onChanged(current().withTableColumn(column, isChecked)) }
        }
        // The checkbox has no weighted layout params, so it keeps its own width and the label
        // takes the rest of the row.
        return row(pluginContext.getString(column.settingsLabelResId), checkbox)
    }

    /** Wskazówka pod nagłówkiem kolumn tabeli. */
    private fun columnsHint(): TextView =
        TextView(activity).apply {
            text = pluginContext.getString(R.string.bc_settings_columns_hint)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setPadding(0, 0, 0, dp(4))
        }

    /**
     * Wiersz jednej granicy zakresu tabel: etykieta + pole numeryczne, z
     * korektą (TableDistances.normalized) po opuszczeniu pola.
     */
    private fun distanceField(bound: DistanceBound): View {
        val field = EditText(activity).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP, VALUE_WEIGHT)
            inputType = InputType.TYPE_CLASS_NUMBER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setText(readBound(bound).toString())
            // Validation runs only when focus leaves the field, not on each keystroke. Gaining
            // focus is ignored.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) return@setOnFocusChangeListener
                // Empty, non-numeric or out-of-Int text gives null, and the stored bound for this
                // side is kept. For example, " 750 " trims to 750, while "abc" leaves minMeters or
                // maxMeters as stored.
                val typed = text?.toString()?.trim()?.toIntOrNull()
                val tables = current().tableDistances
                // Only the edited bound is replaced. normalized() is then applied to the whole
                // TableDistances, and its result, not the typed number, is what gets stored.
                val candidate = when (bound) {
                    DistanceBound.MIN -> tables.copy(minMeters = typed ?: tables.minMeters)
                    DistanceBound.MAX -> tables.copy(maxMeters = typed ?: tables.maxMeters)
                }.normalized()
                // onChanged is skipped when the corrected range equals the stored one, for example
                // after unparsable text or retyping the same value.
                if (candidate != current().tableDistances) {
                    onChanged(current().withTableDistances(candidate))
                }
                // Runs even when nothing changed, so both fields show stored values again and any
                // rejected or corrected text is overwritten.
                refreshDistanceFields()
            }
        }
        // Registered per bound. A later render of the tables tab overwrites this entry with the
        // new field.
        distanceFields[bound] = field
        return row(pluginContext.getString(bound.labelResId), field)
    }

    // Returns the stored side for a bound. config defaults to whatever current() returns at call
    // time.
    private fun readBound(bound: DistanceBound,
                          config: TableDistances = current().tableDistances) =
        when (bound) {
            DistanceBound.MIN -> config.minMeters
            DistanceBound.MAX -> config.maxMeters
        }

    /** Wpisuje do pól zapisane wartości granic, jeśli się od nich różnią. */
    private fun refreshDistanceFields() {
        // Only fields whose text differs are rewritten, so a field already showing the stored
        // value is not reset.
        for ((bound, field) in distanceFields) {
            val stored = readBound(bound).toString()
            if (field.text?.toString() != stored) field.setText(stored)
        }
    }

    /** Nagłówek sekcji wewnątrz zakładki. */
    private fun sectionHeader(textResId: Int): TextView =
        TextView(activity).apply {
            text = pluginContext.getString(textResId)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 16, 0, 8)
        }

    // Converts dp to pixels using the screen density and truncates. For example, at density 2.625,
    // dp(6) is 15.75 and becomes 15.
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /** Przełącznik pokazywania zasięgu skutecznego. */
    private fun effectiveRangeRow(): View {
        // Follows the bullet path row: the stored flag is applied before the listener exists, and
        // changes go through withShowEffectiveRange on fresh settings.
        val checkbox = CheckBox(activity).apply {
            isChecked = current().showEffectiveRange
            text = pluginContext.getString(R.string.bc_settings_show_effective_range)
            setOnCheckedChangeListener { _, value ->
                onChanged(current().withShowEffectiveRange(value))
            }
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(checkbox)
            addView(
                TextView(activity).apply {
                    text = pluginContext.getString(R.string.bc_settings_show_effective_range_hint)
                    textSize = 11f
                    setPadding(dp(8), 0, dp(8), dp(6))
                },
            )
        }
    }

    /** Wariant okna strzału: klasyczny lub wiatr po stronie obserwatora. */
    private fun fireDialogVariantRow(): View {
        // Spinner positions follow the enum's declaration order, which lets the handler map a
        // position back with getOrNull.
        val variants = FireDialogVariant.values()
        val spinner = Spinner(activity).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP, VALUE_WEIGHT)
            adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item,
                variants.map { pluginContext.getString(variantLabel(it)) },
            )
            // A stored variant missing from the list gives indexOf -1, which is clamped to
            // position 0. The first entry is then shown, but nothing is saved until the user
            // picks.
            setSelection(variants.indexOf(current().fireDialogVariant).coerceAtLeast(0))
        }
        // Out-of-range positions and re-picking the stored variant are ignored, so onChanged runs
        // only on a real change.
        spinner.onSelection { index ->
            val picked = variants.getOrNull(index) ?: return@onSelection
            if (picked == current().fireDialogVariant) return@onSelection
            onChanged(current().withFireDialogVariant(picked))
        }
        return row(pluginContext.getString(R.string.bc_settings_fire_dialog_variant), spinner)
    }

    /** Etykieta wariantu okna strzału. */
    private fun variantLabel(variant: FireDialogVariant): Int = when (variant) {
        FireDialogVariant.CLASSIC -> R.string.bc_settings_fire_dialog_classic
        FireDialogVariant.SPOTTER_OWNS_WIND -> R.string.bc_settings_fire_dialog_spotter_wind
    }

    /** Sekcja komend głosowych: przełącznik z podpowiedzią. */
    private fun voiceRow(): View {
        // This checkbox stores only the voiceEnabled flag. The status line and phrase list shown
        // under it are separate views added by renderTab.
        val enabled = CheckBox(activity).apply {
            isChecked = current().voiceEnabled
            text = pluginContext.getString(R.string.bc_settings_voice_enabled)
            setOnCheckedChangeListener { _, value ->
                onChanged(current().withVoiceEnabled(value))
            }
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(enabled)
            addView(
                TextView(activity).apply {
                    text = pluginContext.getString(R.string.bc_settings_voice_hint)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    setPadding(dp(8), 0, dp(8), dp(6))
                },
            )
        }
    }

    /** Bieżący status rozpoznawania mowy z ikoną mikrofonu. */
    private fun voiceStatusView(): TextView =
        TextView(activity).apply {
            // voiceStatus() is read once per render. The text stays as it was when the watch tab
            // was built until that tab is rendered again.
            text = voiceStatus()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(8), 0, dp(8), dp(6))
            compoundDrawablePadding = dp(6)
            // Places the platform microphone icon on the start side, which mirrors in
            // right-to-left layouts, with 6dp between icon and text.
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                android.R.drawable.ic_btn_speak_now, 0, 0, 0,
            )
        }

    /** Lista rozpoznawanych fraz. */
    private fun voicePhrasesView(): TextView =
        TextView(activity).apply {
            // Joins every phrase from VoiceGrammar with a spaced bullet and passes the result as
            // the single format argument of the resource string.
            text = pluginContext.getString(
                R.string.bc_settings_voice_phrases,
                VoiceGrammar.phrases()
                    .joinToString("  •  "),
            )
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setPadding(dp(8), 0, dp(8), dp(6))
        }

    // Exhaustive label mapping for TargetOrder. The spinner positions follow TargetOrder.values()
    // order.
    private fun orderLabel(order: TargetOrder): Int = when (order) {
        TargetOrder.RIGHT -> R.string.bc_settings_target_order_right
        TargetOrder.LEFT -> R.string.bc_settings_target_order_left
        TargetOrder.NEAREST -> R.string.bc_settings_target_order_nearest
    }

    /** Kolejność przechodzenia między celami. */
    private fun targetOrderRow(): View {
        val orders = TargetOrder.values()
        val spinner = Spinner(activity).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP, VALUE_WEIGHT)
            adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item,
                orders.map { pluginContext.getString(orderLabel(it)) },
            )
            // An unknown stored order falls back to showing position 0, without saving that
            // choice.
            setSelection(orders.indexOf(current().targetOrder).coerceAtLeast(0))
        }
        spinner.onSelection { index ->
            val picked = orders.getOrNull(index) ?: return@onSelection
            if (picked == current().targetOrder) return@onSelection
            onChanged(current().withTargetOrder(picked))
        }
        return row(pluginContext.getString(R.string.bc_settings_target_order), spinner)
    }

    /** Krok odległości w tabelach, wybierany z TableDistances.STEPS. */
    private fun stepRow(): View {
        // The spinner lists exactly the values in STEPS, each labelled with a metre suffix, so a
        // step n appears as "n m".
        val steps = TableDistances.STEPS
        val spinner = Spinner(activity).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP, VALUE_WEIGHT)
            adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item,
                steps.map { "$it m" },
            )
            // A stored step that is not in STEPS shows the first entry. The stored step itself
            // stays unchanged until the user picks one.
            setSelection(steps.indexOf(current().tableDistances.stepMeters).coerceAtLeast(0))
        }
        spinner.onSelection { index ->
            val picked = steps.getOrNull(index) ?: return@onSelection
            if (picked == current().tableDistances.stepMeters) return@onSelection
            // Only stepMeters is replaced, in a copy of the stored range. The min and max bounds
            // are carried over as they are.
            onChanged(current().withTableDistances(
                current().tableDistances.copy(stepMeters = picked)))
        }
        return row(pluginContext.getString(R.string.bc_settings_distance_step), spinner)
    }

    /** Przełącznik wyróżniania stref prędkości w tabelach. */
    private fun speedZoneRow(): View {
        // Toggle for highlightSpeedZones, laid out like the other checkbox-with-hint rows.
        val checkbox = CheckBox(activity).apply {
            isChecked = current().highlightSpeedZones
            text = pluginContext.getString(R.string.bc_settings_highlight_speed_zones)
            setOnCheckedChangeListener { _, value ->
                onChanged(current().withHighlightSpeedZones(value))
            }
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(checkbox)
            addView(
                TextView(activity).apply {
                    text = pluginContext.getString(R.string.bc_settings_highlight_speed_zones_hint)
                    textSize = 11f
                    setPadding(dp(8), 0, dp(8), dp(6))
                },
            )
        }
    }

    /** Wysokość obszaru zakładek — dopasowana do wysokości ekranu. */
    private fun tabContentHeight(): Int {
        // The height is capped at 420dp or 58% of the screen, whichever is lower, with a floor of
        // 180dp. At density 2.625 with a 2000px screen, min(1102, 1160) gives 1102. With a 600px
        // screen, 348 is raised to 472.
        val screen = activity.resources.displayMetrics.heightPixels
        return min(dp(420), (screen * 0.58f).toInt()).coerceAtLeast(dp(180))
    }

    /** Zakładki okna ustawień. */
    enum class SettingsTab(val labelResId: Int) {
        /**
         * Declaration order is the tab order in the bar, because show() passes
         * SettingsTab.values() to DialogTabBar.
         */
        GENERAL(R.string.bc_settings_tab_general),
        UNITS(R.string.bc_settings_tab_units),
        DIALOG(R.string.bc_settings_tab_dialog),
        TABLES(R.string.bc_settings_tab_columns),
        WATCH(R.string.bc_settings_tab_watch),
    }

    /** Render jednej zakładki: czyści obszar treści i buduje jej sekcje. */
    private fun renderTab(tab: SettingsTab) {
        val content = tabContent ?: return
        // Every render starts empty, so controls reflect current() at the moment the tab is
        // selected, not an earlier state.
        content.removeAllViews()
        when (tab) {
            SettingsTab.GENERAL -> {
                content.addView(sectionHeader(R.string.bc_settings_section_language))
                content.addView(languageGroup())
                content.addView(sectionHeader(R.string.bc_settings_section_notation))
                content.addView(udlrRow())
                content.addView(sectionHeader(R.string.bc_settings_section_map))
                content.addView(bulletPathRow())
                content.addView(effectiveRangeRow())
            }
            SettingsTab.UNITS -> {
                // The preset row comes first. Its handler moves the unit spinners built by the
                // loop below, through unitSpinners.
                content.addView(presetRow())
                for (quantity in UnitQuantity.values()) {
                    content.addView(unitRow(quantity))
                }
            }
            SettingsTab.DIALOG -> {
                content.addView(fireDialogVariantRow())
                content.addView(targetOrderRow())
            }
            SettingsTab.TABLES -> {
                content.addView(sectionHeader(R.string.bc_settings_section_distances))
                content.addView(distanceHint())
                // Both bound fields are registered in distanceFields as they are built, so a
                // correction in one can rewrite the other.
                content.addView(distanceField(DistanceBound.MIN))
                content.addView(distanceField(DistanceBound.MAX))
                content.addView(stepRow())
                content.addView(sectionHeader(R.string.bc_settings_section_columns))
                content.addView(speedZoneRow())
                content.addView(columnsHint())
                // One visibility checkbox per TableColumn, in enum order.
                for (column in TableColumn.values()) {
                    content.addView(columnRow(column))
                }
            }
            SettingsTab.WATCH -> {
                content.addView(sectionHeader(R.string.bc_settings_section_watch))
                content.addView(watchHint())
                content.addView(watchTransportRow())
                content.addView(watchPairButton())
                content.addView(sectionHeader(R.string.bc_settings_section_voice))
                content.addView(voiceRow())
                content.addView(voiceStatusView())
                content.addView(voicePhrasesView())
            }
        }
        tabScroll?.scrollTo(0, 0)
    }

    /** Wskazówka nad zakresem tabel. */
    private fun distanceHint(): TextView =
        TextView(activity).apply {
            // The range limits and the default step are only format arguments for the hint text.
            // The range and step are enforced by TableDistances, not by these values.
            text = pluginContext.getString(
                R.string.bc_settings_distance_hint,
                TableDistances.MIN_METERS,
                TableDistances.MAX_METERS,
                TableDistances.DEFAULT_STEP_METERS,
            )
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setPadding(0, 0, 0, dp(4))
        }

    /** Wybór transportu wysyłki do zegarka. */
    private fun watchTransportRow(): View {
        // Radio ids are TRANSPORT_ID_BASE plus the option index: BLE is 9300 and COMPANION is
        // 9301. This lets the checked id map straight back to TRANSPORT_OPTIONS.
        return RadioGroup(activity).apply {
            orientation = LinearLayout.VERTICAL
            TRANSPORT_OPTIONS.forEachIndexed { i, (_, labelResId) ->
                addView(
                    RadioButton(activity).apply {
                        id = TRANSPORT_ID_BASE + i
                        text = pluginContext.getString(labelResId)
                        setTextSize(12f)
                        // Each button's initial check is set before the group listener is
                        // attached, so it saves nothing.
                        isChecked = TRANSPORT_OPTIONS[i].first == current().watchTransport
                    },
                )
            }
            setOnCheckedChangeListener { _, checkedId ->
                // Programowe zaznaczenia nie zapisują ustawień.
                if (suppressSelectionEvents) return@setOnCheckedChangeListener
                // An id outside the option range, such as -1 when the group is cleared, gives null
                // and is ignored. There is no comparison with the stored transport, so any user
                // check calls onChanged.
                val picked = TRANSPORT_OPTIONS.getOrNull(checkedId - TRANSPORT_ID_BASE)
                    ?: return@setOnCheckedChangeListener
                onChanged(current().withWatchTransport(picked.first))
            }
        }
    }

    /** Wskazówka nad wyborem transportu. */
    private fun watchHint(): TextView =
        TextView(activity).apply {
            text = pluginContext.getString(R.string.bc_settings_watch_hint)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setPadding(0, 0, 0, dp(8))
        }

    /** Przycisk parowania zegarka. */
    private fun watchPairButton(): View =
        Button(activity).apply {
            text = pluginContext.getString(R.string.bc_settings_watch_pair)
            setTextSize(12f)
            // Delegates to onPairWatch, which does nothing by default.
            setOnClickListener { onPairWatch() }
        }

    fun show(startTab: SettingsTab = SettingsTab.GENERAL) {
        // Drops references left by a previous show(), so the maps hold only controls from this
        // window.
        unitSpinners.clear()
        distanceFields.clear()
        val tabs = SettingsTab.values().toList()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(6), dp(8), dp(8))
        }
        tabContent = content
        // The scroll area has a fixed height, so switching between short and long tabs does not
        // resize the dialog.
        val scroll = ScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH, tabContentHeight())
            addView(content)
        }
        tabScroll = scroll
        // The bar calls renderTab for the selected tab. It is created here, but a tab is selected
        // only at the end of show().
        val bar = DialogTabBar(
            activity = activity,
            pluginContext = pluginContext,
            tabs = tabs,
            labelFor = { pluginContext.getString(it.labelResId) },
            onSelected = { renderTab(it) },
        )
        tabBar = bar
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), 0)
            addView(bar.view)
            addView(scroll)
        }
        // The panel becomes the dialog's view through showRequester, which also receives the title
        // and the close label.
        AlertDialog.Builder(activity).setView(panel).showRequester(
            activity,
            pluginContext.getString(R.string.bc_settings_title),
            pluginContext.getString(R.string.common_close),
        ).setOnDismissListener {
            // Closing the dialog while a range bound field has focus saves it as leaving it would.
            distanceFields.values.firstOrNull { it.isFocused }?.clearFocus()
        }
        // Otwarcie na wskazanej zakładce; wybór renderuje jej treść.
        bar.select(startTab)
    }

    /** Które pole zakresu tabel edytuje użytkownik. */
    private enum class DistanceBound(val labelResId: Int) {
        /**
         * Each bound carries the label for its row. The enum also serves as the key type of
         * distanceFields.
         */
        MIN(R.string.bc_settings_distance_min),
        MAX(R.string.bc_settings_distance_max),
    }

    /** Wybór systemu notacji: UDLR czy ±. */
    private fun udlrRow(): View {
        // Index 0 is UDLR (true) and index 1 is sign notation (false). Their radio ids are 9200
        // and 9201.
        val options = listOf(true to R.string.bc_settings_notation_udlr,
            false to R.string.bc_settings_notation_sign)
        return RadioGroup(activity).apply {
            options.forEachIndexed { i, (_, labelResId) ->
                addView(
                    RadioButton(activity).apply {
                        id = NOTATION_ID_BASE + i
                        text = pluginContext.getString(labelResId)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        isChecked = options[i].first == current().useUdlr
                    },
                )
            }
            // Maps the checked id back to an option and saves only if useUdlr actually changes.
            // Unknown ids are ignored.
            setOnCheckedChangeListener { _, checkedId ->
                val picked = options.getOrNull(checkedId - NOTATION_ID_BASE)
                    ?: return@setOnCheckedChangeListener
                if (picked.first != current().useUdlr) {
                    onChanged(current().withUdlr(picked.first))
                }
            }
        }
    }

    /** Wybór języka interfejsu wtyczki: system / polski / English. */
    private fun languageGroup(): View {
        // Built like the notation group: ids 9100, 9101 and 9102 go to SYSTEM, POLISH and ENGLISH,
        // in LANGUAGE_OPTIONS order.
        return RadioGroup(activity).apply {
            LANGUAGE_OPTIONS.forEachIndexed { i, (_, labelResId) ->
                addView(
                    RadioButton(activity).apply {
                        id = LANGUAGE_ID_BASE + i
                        text = pluginContext.getString(labelResId)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        isChecked = LANGUAGE_OPTIONS[i].first == current().language
                    },
                )
            }
            // Re-checking the stored language is not saved. A new choice goes to onChanged through
            // withLanguage.
            setOnCheckedChangeListener { _, checkedId ->
                val picked = LANGUAGE_OPTIONS.getOrNull(checkedId - LANGUAGE_ID_BASE)
                    ?: return@setOnCheckedChangeListener
                if (picked.first != current().language) {
                    onChanged(current().withLanguage(picked.first))
                }
            }
        }
    }

    /** Spinner presetu — ustawia zestaw jednostek jednym wyborem. */
    private fun presetRow(): View {
        val presets = UnitPreset.values()
        // A null result here is treated as custom units and adds the extra label below.
        val matching = current().matchingPreset()
        // Pozycja „własny” jest dopisywana na końcu tylko wtedy, gdy obecne
        // jednostki nie pasują do żadnego presetu.
        val labels = presets.map {
            pluginContext.getString(it.labelResId)
        } + if (matching == null) listOf(pluginContext.getString(R.string.bc_settings_preset_custom))
            else emptyList()
        val spinner = Spinner(activity).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP, VALUE_WEIGHT)
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
            // With a match, the spinner shows that preset's position. Otherwise it shows
            // presets.size, the index of the appended custom entry. For example, with three
            // presets and no match there are four labels and position 3 is selected.
            setSelection(matching?.let { presets.indexOf(it) } ?: presets.size)
        }
        // Picking the custom entry gives null from getOrNull and is ignored. So is a preset whose
        // units already equal the stored ones.
        spinner.onSelection { index ->
            val picked = presets.getOrNull(index) ?: return@onSelection
            if (picked.units() == current().units) return@onSelection
            val updated = current().withPreset(picked)
            onChanged(updated)
            // Uses the settings just built instead of calling current() again, so the unit
            // spinners follow the chosen preset.
            refreshUnitSpinners(updated)
        }
        return row(pluginContext.getString(R.string.bc_settings_presets), spinner)
    }

    /** Ustawia spinnery jednostek zgodnie ze stanem (po zmianie presetu). */
    private fun refreshUnitSpinners(settings: PluginSettings) {
        // Every programmatic setSelection below runs with the flag set. The flag is cleared once
        // all spinners have been visited.
        suppressSelectionEvents = true
        unitSpinners.forEach { (quantity, spinner) ->
            val target = quantity.units.indexOf(settings.unitFor(quantity))
            // A spinner is left alone if the unit is missing from its quantity's list (indexOf -1)
            // or if it already shows the target.
            if (target >= 0 && spinner.selectedItemPosition != target) {
                spinner.setSelection(target)
            }
        }
        suppressSelectionEvents = false
    }

    /** Wiersz jednostki dla jednej wielkości. */
    private fun unitRow(quantity: UnitQuantity): View {
        val units = quantity.units
        val spinner = Spinner(activity).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP, VALUE_WEIGHT)
            adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_dropdown_item,
                units.map { pluginContext.getString(it.symbolResId) },
            )
            // An unknown stored unit shows position 0, without saving that choice.
            setSelection(units.indexOf(current().unitFor(quantity)).coerceAtLeast(0))
        }
        spinner.onSelection { index ->
            val picked = units.getOrNull(index) ?: return@onSelection
            if (picked == current().unitFor(quantity)) return@onSelection
            onChanged(current().withUnit(quantity, picked))
        }
        // Registered so refreshUnitSpinners can move this spinner after a preset change.
        unitSpinners[quantity] = spinner
        return row(pluginContext.getString(quantity.labelResId), spinner)
    }

    // Controls sized with VALUE_WEIGHT share the row 1.4 to 1 with the label, giving the label
    // about 58% of the width. A control without weighted params keeps its own width, and the label
    // takes the rest.
    private fun row(label: String, control: View): View =
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(
                TextView(activity).apply {
                    text = label
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    layoutParams = LinearLayout.LayoutParams(0, WRAP, LABEL_WEIGHT)
                },
            )
            addView(control)
        }

    // Wraps the spinner's listener so the handler receives only a position, and only for
    // selections that should be saved.
    private fun Spinner.onSelection(handler: (Int) -> Unit) {
        // A separate flag for each spinner, captured only by this listener. It becomes true after
        // the first callback.
        var started = false
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Pierwsze zdarzenie (początkowe ustawienie) i programowe
                // zmiany (suppressSelectionEvents) nie zmieniają ustawień.
                if (!started) { started = true; return }
                if (suppressSelectionEvents) return
                handler(pos)
            }
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
    }

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        /** Udział szerokości etykiety w wierszu ustawienia. */
        const val LABEL_WEIGHT = 1.4f
        /** Udział szerokości kontrolki (spinnera) w wierszu ustawienia. */
        const val VALUE_WEIGHT = 1.0f

        /** Bazy id dynamicznych RadioButtonów. */
        const val LANGUAGE_ID_BASE = 9100
        /**
         * Each radio group has its own id base and subtracts it from the checked id, which keeps
         * the three groups' id ranges apart.
         */
        const val NOTATION_ID_BASE = 9200
        const val TRANSPORT_ID_BASE = 9300

        /** Transporty wysyłki do zegarka, w kolejności prezentacji. */
        val TRANSPORT_OPTIONS: List<Pair<WatchTransportKind, Int>> = listOf(
            WatchTransportKind.BLE to R.string.bc_settings_watch_transport_ble,
            WatchTransportKind.COMPANION to R.string.bc_settings_watch_transport_companion,
        )

        /** Warianty wyboru języka, w kolejności prezentacji. */
        val LANGUAGE_OPTIONS: List<Pair<LanguageChoice, Int>> = listOf(
            LanguageChoice.SYSTEM to R.string.bc_settings_language_system,
            LanguageChoice.POLISH to R.string.bc_settings_language_polish,
            LanguageChoice.ENGLISH to R.string.bc_settings_language_english,
        )
    }
}
