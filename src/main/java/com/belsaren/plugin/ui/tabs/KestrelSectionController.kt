package com.belsaren.plugin.ui.tabs

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.belsaren.plugin.R
import com.belsaren.plugin.kestrel.KestrelConnectionState
import com.belsaren.plugin.kestrel.KestrelFeedMode
import com.belsaren.plugin.kestrel.KestrelFeedPolicy
import com.belsaren.plugin.kestrel.KestrelWeatherSample
import com.belsaren.plugin.kestrel.KestrelWeatherSource
import com.belsaren.plugin.kestrel.WeatherField
import com.belsaren.plugin.settings.MeasurementUnit
import com.belsaren.plugin.ui.kestrel.KestrelDialog
import java.util.Locale

/** Sekcja Kestrel: przycisk połączenia, okno dialogowe i przelew pogody do formularza. */
internal class KestrelSectionController(
    private val pluginContext: Context,
    private val source: KestrelWeatherSource,
    private val fields: WeatherFormFields,
    private val dialogContext: () -> Activity?,
    private val onWeatherChanged: () -> Unit,
    /** The unit a weather field is shown in (the settings' choice), or null when it has none. */
    private val formUnit: (WeatherField) -> MeasurementUnit?,
) {
    private var connectButton: Button? = null
    private var window: KestrelDialog? = null
    // Tryb odbioru — domyślnie OFF, wybierany w oknie.
    private var feedMode: KestrelFeedMode = KestrelFeedMode.OFF
    // Po onDestroy akcje na wątku interfejsu są pomijane.
    private var zamkniety = false
    private val kolejkaInterfejsu by lazy { Handler(Looper.getMainLooper()) }

    fun bind(view: View) {
        // A later bind after onDestroy reopens the controller; without resetting the flag every
        // listener update would be ignored.
        zamkniety = false
        connectButton = view.findViewById(R.id.btnKestrelConnect)
        connectButton?.setOnClickListener {
            if (source.state() == KestrelConnectionState.DISCONNECTED) {
                source.requestScan()
                showWindow()
            } else {
                // Rozłączenie kończy też monitorowanie.
                stopMonitoring()
                source.disconnect()
            }
        }
        // Listener może przyjść spoza głównego wątku → render przez kolejkę interfejsu.
        source.setListener { sample, state -> naWatkuInterfejsu { render(sample, state) } }
        // Initial render shows the current state immediately instead of waiting for the first
        // listener event.
        render(source.latestSample(), source.state())
    }

    /** Domknij z czyszczeniem odwołań. */
    fun onDestroy() {
        zamkniety = true
        source.setListener(null)
        // Drops renders already queued by the listener so none touch the button or window after
        // teardown.
        kolejkaInterfejsu.removeCallbacksAndMessages(null)
        window?.close()
        window = null
    }

    /** Uruchom na głównym wątku TYLKO gdy kontroler żywy; inaczej no-op. */
    private fun naWatkuInterfejsu(akcja: () -> Unit) {
        if (zamkniety) return
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) akcja()
        else kolejkaInterfejsu.post { if (!zamkniety) akcja() }
    }

    private fun render(sample: KestrelWeatherSample?, state: KestrelConnectionState) {
        val connected = state != KestrelConnectionState.DISCONNECTED
        connectButton?.setText(
            pluginContext.getString(
                if (connected) R.string.bc_kestrel_action_disconnect_full
                else R.string.bc_kestrel_action_connect_full
            )
        )
        // Okno zawsze dostaje próbkę i stan.
        window?.onData(sample, state)
        // Interfejs odbiera dopiero po włączeniu monitorowania (feedMode z dialogu).
        podajFormularz(sample)
    }

    private fun showWindow() {
        val activity = dialogContext()
        // No dialog is shown over a missing, finishing or destroyed activity, which would fail to
        // attach a window.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        // Stare okno zamykamy przed otwarciem nowego.
        window?.close()
        window = KestrelDialog(
            activity = activity,
            pluginContext = pluginContext,
            source = source,
            feedMode = { feedMode },
            onMonitorChanged = {
                // Formularz to UI — zmiany tylko na głównym wątku.
                naWatkuInterfejsu {
                    feedMode = it
                    // Switching to monitoring feeds the latest sample at once rather than waiting
                    // for the next update from the source.
                    if (it == KestrelFeedMode.MONITOR) podajFormularz(source.latestSample())
                    render(source.latestSample(), source.state())
                }
            },
            onCopyRequested = { kopiujRaz() },
            onDisconnect = {
                stopMonitoring()
                source.disconnect()
            },
            formPressureHpa = { parseHpa(fields.pressure) },
        ).also { it.show() }
    }

    private fun stopMonitoring() {
        feedMode = KestrelFeedMode.OFF
    }

    /** Jednorazowy przelew warunków do formularza. */
    private fun kopiujRaz(): Boolean {
        val sample = source.latestSample() ?: return false
        // Freshness is checked once for the whole sample, so all five fields follow the same
        // decision.
        val istniejace = source.freshness.shouldFeedForm(sample)
        val warunki = source.mergedConditions()
        var wstawiono = false
        // The write call comes before the or, so every field is written even after an earlier one
        // succeeded; reversing the operands would short-circuit and skip the remaining fields.
        wstawiono = write(WeatherField.WIND_SPEED, fields.windSpeed, sample.windMps, 1, istniejace) || wstawiono
        wstawiono = write(WeatherField.WIND_DIRECTION, fields.windDirection, sample.windDirectionDeg, 0, istniejace) || wstawiono
        wstawiono = write(WeatherField.TEMPERATURE, fields.temperature, warunki?.temperatureC, 1, istniejace) || wstawiono
        wstawiono = write(WeatherField.PRESSURE, fields.pressure, warunki?.pressureHpa, 1, istniejace) || wstawiono
        wstawiono = write(WeatherField.HUMIDITY, fields.humidity, warunki?.humidityPercent, 0, istniejace) || wstawiono
        // Listeners are notified once per copy, and only when at least one field text actually
        // changed.
        if (wstawiono) onWeatherChanged()
        return wstawiono
    }

    /**
     * Writes the value when [KestrelFeedPolicy.shouldCopy] allows, the calibration trusts [kind]
     * ([com.belsaren.plugin.kestrel.FieldTrustState.shouldFeedForm]) and the text differs.
     */
    private fun write(kind: WeatherField, field: EditText?, value: Double?, digits: Int, existing: Boolean): Boolean {
        field ?: return false
        if (!source.trust.shouldFeedForm(kind)) return false
        if (!KestrelFeedPolicy.shouldCopy(existing, value != null)) return false
        val text = shown(kind, value ?: return false, digits)
        // Identical text is skipped so repeated samples do not retrigger text watchers or the
        // change callback.
        if (field.text?.toString() == text) return false // bez zbędnego setText
        field.setText(text)
        return true
    }

    /**
     * Auto-odbiór: tylko w trybie `MONITOR` próbka trafia do formularza;
     * o każdym polu decyduje [KestrelFeedPolicy.shouldFeed].
     */
    private fun podajFormularz(sample: KestrelWeatherSample?) {
        val tryb = feedMode
        // Outside monitoring mode, or with no sample yet, the form is left untouched.
        if (tryb != KestrelFeedMode.MONITOR || sample == null) return
        val istniejace = source.freshness.shouldFeedForm(sample)
        val warunki = source.mergedConditions()
        var wstawiono = false
        // Same write order and non-short-circuit accumulation as the one-time copy, but governed
        // by the feed policy for the current mode.
        wstawiono = apply(WeatherField.WIND_SPEED, fields.windSpeed, sample.windMps, 1, tryb, istniejace) || wstawiono
        wstawiono = apply(WeatherField.WIND_DIRECTION, fields.windDirection, sample.windDirectionDeg, 0, tryb, istniejace) || wstawiono
        wstawiono = apply(WeatherField.TEMPERATURE, fields.temperature, warunki?.temperatureC, 1, tryb, istniejace) || wstawiono
        wstawiono = apply(WeatherField.PRESSURE, fields.pressure, warunki?.pressureHpa, 1, tryb, istniejace) || wstawiono
        wstawiono = apply(WeatherField.HUMIDITY, fields.humidity, warunki?.humidityPercent, 0, tryb, istniejace) || wstawiono
        if (wstawiono) onWeatherChanged()
    }

    private fun apply(
        kind: WeatherField, field: EditText?, value: Double?, digits: Int, mode: KestrelFeedMode, existing: Boolean
    ): Boolean {
        field ?: return false
        if (!source.trust.shouldFeedForm(kind)) return false
        if (!KestrelFeedPolicy.shouldFeed(mode, existing, value != null)) return false
        val text = shown(kind, value ?: return false, digits)
        if (field.text?.toString() == text) return false // bez zbędnego setText
        field.setText(text)
        return true
    }

    /**
     * A model-unit [value] as the form shows it (rule of the ballistic section's fields): in the
     * field's unit with that unit's decimals, or as it is with [digits] when that is the model's.
     */
    private fun shown(kind: WeatherField, value: Double, digits: Int): String {
        val unit = formUnit(kind)
        return if (unit == null || unit.isModelUnit) format(value, digits) else format(unit.fromModel(value), unit.decimals)
    }

    /** Liczba z kropką dziesiętną niezależnie od języka urządzenia. */
    private fun format(value: Double, digits: Int): String =
        String.format(Locale.US, "%.${digits}f", value)

    /** The form's pressure in hPa, read in the unit it is shown in; null when empty or no number. */
    private fun parseHpa(field: EditText?): Double? {
        val value = field?.text?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: return null
        return formUnit(WeatherField.PRESSURE)?.toModel(value) ?: value
    }
}
