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
import com.belsaren.plugin.ui.kestrel.KestrelDialog
import java.util.Locale

/** Sekcja Kestrel: przycisk połączenia, okno dialogowe i przelew pogody do formularza. */
internal class KestrelSectionController(
    private val pluginContext: Context,
    private val source: KestrelWeatherSource,
    private val fields: WeatherFormFields,
    private val dialogContext: () -> Activity?,
    private val onWeatherChanged: () -> Unit,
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
        source.listener = { s, st -> naWatkuInterfejsu { render(s, st) } }
        // Initial render shows the current state immediately instead of waiting for the first
        // listener event.
        render(source.latestSample(), source.state())
    }

    /** Domknij z czyszczeniem odwołań. */
    fun onDestroy() {
        zamkniety = true
        source.listener = null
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
            mode = { feedMode },
            onModeChange = {
                // Formularz to UI — zmiany tylko na głównym wątku.
                naWatkuInterfejsu {
                    feedMode = it
                    // Switching to monitoring feeds the latest sample at once rather than waiting
                    // for the next update from the source.
                    if (it == KestrelFeedMode.MONITOR) podajFormularz(source.latestSample())
                    render(source.latestSample(), source.state())
                }
            },
            onWstaw = { kopiujRaz() },
            onRoznica = {
                stopMonitoring()
                source.disconnect()
            },
            hpaAktualne = { parseHpa(fields.pressure) },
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
        wstawiono = write(fields.windSpeed, sample.windMps?.let { format(it, 1) }, istniejace) || wstawiono
        wstawiono = write(fields.windDirection, sample.windDirectionDeg?.let { format(it, 0) }, istniejace) || wstawiono
        wstawiono = write(fields.temperature, warunki?.temperatureC?.let { format(it, 1) }, istniejace) || wstawiono
        wstawiono = write(fields.pressure, warunki?.pressureHpa?.let { format(it, 1) }, istniejace) || wstawiono
        wstawiono = write(fields.humidity, warunki?.humidityPercent?.let { format(it, 0) }, istniejace) || wstawiono
        // Listeners are notified once per copy, and only when at least one field text actually
        // changed.
        if (wstawiono) onWeatherChanged()
        return wstawiono
    }

    /** Wpisuje wartość, gdy pozwala [KestrelFeedPolicy.shouldCopy] i tekst się różni. */
    private fun write(field: EditText?, value: String?, existing: Boolean): Boolean {
        field ?: return false
        if (!KestrelFeedPolicy.shouldCopy(existing, value != null)) return false
        // Identical text is skipped so repeated samples do not retrigger text watchers or the
        // change callback.
        if (field.text?.toString() == value) return false // bez zbędnego setText
        field.setText(value)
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
        wstawiono = apply(fields.windSpeed, sample.windMps?.let { format(it, 1) }, tryb, istniejace) || wstawiono
        wstawiono = apply(fields.windDirection, sample.windDirectionDeg?.let { format(it, 0) }, tryb, istniejace) || wstawiono
        wstawiono = apply(fields.temperature, warunki?.temperatureC?.let { format(it, 1) }, tryb, istniejace) || wstawiono
        wstawiono = apply(fields.pressure, warunki?.pressureHpa?.let { format(it, 1) }, tryb, istniejace) || wstawiono
        wstawiono = apply(fields.humidity, warunki?.humidityPercent?.let { format(it, 0) }, tryb, istniejace) || wstawiono
        if (wstawiono) onWeatherChanged()
    }

    private fun apply(
        field: EditText?, value: String?, mode: KestrelFeedMode, existing: Boolean
    ): Boolean {
        field ?: return false
        if (!KestrelFeedPolicy.shouldFeed(mode, existing, value != null)) return false
        if (field.text?.toString() == value) return false // bez zbędnego setText
        field.setText(value)
        return true
    }

    /** Liczba z kropką dziesiętną niezależnie od języka urządzenia. */
    private fun format(value: Double, digits: Int): String =
        String.format(Locale.US, "%.${digits}f", value)

    /** Ciśnienie z pola (hPa); null gdy puste lub niepoprawne. */
    private fun parseHpa(field: EditText?): Double? =
        field?.text?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()
}
