/*
 * Builds and refreshes a dialog showing the Kestrel meter link and its weather readings, with
 * buttons for copy, monitor mode and disconnect. show() builds the views once and keeps them in
 * nullable fields. render() fills those fields from a sample and a connection state, and onData()
 * calls it only while the dialog is showing. Temperature, humidity and pressure come from the
 * source's merged conditions. Wind and the meter's density altitude come from the sample itself,
 * and a second density altitude is computed locally. Button clicks hand off to the constructor
 * lambdas, and the monitor toggle re-renders at once.
 */
package com.belsaren.plugin.ui.kestrel

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belsaren.plugin.DensityAltitudeCalculator
import com.belsaren.plugin.R
import com.belsaren.plugin.kestrel.DensityAltitudeCrossCheck
import com.belsaren.plugin.kestrel.KestrelConnectionState
import com.belsaren.plugin.kestrel.KestrelFeedMode
import com.belsaren.plugin.kestrel.KestrelWeatherSample
import com.belsaren.plugin.kestrel.KestrelWeatherSource
import com.belsaren.plugin.kestrel.serviceport.ConditionsOrigin
import com.belsaren.plugin.kestrel.serviceport.SessionState
import com.belsaren.plugin.ui.common.createRequester
import java.util.Locale

/**
 * The Kestrel window: shows the link status and the measured
 * conditions, and lets the monitor mode be switched on or off.
 */
class KestrelDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    private val source: KestrelWeatherSource,
    private val feedMode: () -> KestrelFeedMode,
    private val onMonitorChanged: (KestrelFeedMode) -> Unit,
    private val onCopyRequested: () -> Boolean,
    private val onDisconnect: () -> Unit,
    private val formPressureHpa: () -> Double?,
) {

    /**
     * All view fields are null until show() runs, so the safe calls in render() write nothing
     * before then. close() clears only dialog, so these fields keep the last built views until the
     * next show() replaces them.
     */
    private var dialog: AlertDialog? = null
    private var stateView: TextView? = null
    private var originView: TextView? = null
    private var windView: TextView? = null
    private var temperatureView: TextView? = null
    private var humidityView: TextView? = null
    private var pressureView: TextView? = null
    private var densityAltitudeView: TextView? = null
    private var modeView: TextView? = null
    private var warningView: TextView? = null
    private var copyButton: Button? = null
    private var monitorButton: Button? = null
    private var disconnectButton: Button? = null

    /**
     * False before show(), after close() has cleared the field, and after the dialog is dismissed
     * in any other way.
     */
    val isShowing: Boolean
        get() = dialog?.isShowing == true

    /**
     * Opens the window and starts updating the display.
     */
    fun show() {
        // Without this guard, a second call would build a second dialog and point every view field
        // at the new, hidden-behind views.
        if (isShowing) return

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 8)
        }
        // Label sizes are sp values, passed to TextView.textSize by label().
        content.addView(label(pluginContext.getString(R.string.bc_kestrel_window_intro), 12f))

        stateView = label("", 13f, bold = true)
        originView = label("", 12f)
        content.addView(stateView)
        content.addView(originView)

        windView = label("", 12f)
        temperatureView = label("", 12f)
        humidityView = label("", 12f)
        pressureView = label("", 12f)
        densityAltitudeView = label("", 12f)
        listOf(
            windView, temperatureView, humidityView, pressureView, densityAltitudeView
        ).forEach { content.addView(it) }

        // Starts hidden; renderWarning() shows it only when one of its conditions yields a
        // message.
        warningView = label("", 12f).apply { visibility = View.GONE }
        content.addView(warningView)

        modeView = label("", 12f, bold = true)
        content.addView(modeView)

        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, 16, 0, 0)
        }
        copyButton = Button(activity).apply {
            text = pluginContext.getString(R.string.bc_kestrel_action_copy)
            textSize = 11f
            setOnClickListener { onCopyClicked() }
        }
        monitorButton = Button(activity).apply {
            textSize = 11f
            setOnClickListener { onMonitorClicked() }
        }
        // Disconnect first calls the owner's callback, then dismisses. isShowing turns false, so
        // later onData calls are ignored.
        disconnectButton = Button(activity).apply {
            text = pluginContext.getString(R.string.bc_kestrel_action_disconnect)
            textSize = 11f
            setOnClickListener {
                onDisconnect()
                dialog?.dismiss()
            }
        }
        listOf(copyButton, monitorButton, disconnectButton).forEach { row.addView(it) }
        content.addView(row)

        // The dialog reference is stored before show(), and the first render comes after every
        // view field is assigned. The window therefore opens filled with the source's current
        // sample and state.
        dialog = AlertDialog.Builder(activity)
            .setView(content)
            .createRequester(
                activity,
                pluginContext.getString(R.string.bc_kestrel_window_title),
                pluginContext.getString(R.string.common_close)
            )
        dialog?.show()

        render(source.latestSample(), source.state())
    }

    /**
     * Closes the window.
     */
    fun close() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Refreshes the display with a new reading.
     */
    fun onData(sample: KestrelWeatherSample?, state: KestrelConnectionState) {
        // Updates that arrive while the window is hidden or closed are dropped rather than written
        // into detached views.
        if (!isShowing) return
        render(sample, state)
    }

    private fun render(sample: KestrelWeatherSample?, state: KestrelConnectionState) {
        // The status is the state label plus an age suffix. The suffix appears only when the
        // source reports an age and the state is not DISCONNECTED.
        stateView?.text = pluginContext.getString(
            R.string.bc_kestrel_status_format,
            buildString {
                append(pluginContext.getString(stateLabel(state)))
                val age = source.ageMs()
                if (age != null && state != KestrelConnectionState.DISCONNECTED) {
                    append(" • ")
                    append(
                        pluginContext.getString(R.string.bc_kestrel_age_format, formatAge(age))
                    )
                }
            }
        )
        originView?.text = pluginContext.getString(originLabel(state))

        renderValues(sample)
        renderWarning(sample, state)

        // The mode is read through the lambda on every render, so both labels follow whatever the
        // owner currently reports.
        val monitoring = feedMode() == KestrelFeedMode.MONITOR
        monitorButton?.text = pluginContext.getString(
            if (monitoring) R.string.bc_kestrel_action_monitor_stop
            else R.string.bc_kestrel_action_monitor
        )
        modeView?.text = pluginContext.getString(
            if (monitoring) R.string.bc_kestrel_monitor_on else R.string.bc_kestrel_monitor_off
        )

        // Only DISCONNECTED disables the buttons. SCANNING, BONDING, CONNECTED and NO_DATA all
        // leave them enabled.
        val connected = state != KestrelConnectionState.DISCONNECTED
        copyButton?.isEnabled = connected
        monitorButton?.isEnabled = connected
        disconnectButton?.isEnabled = connected
    }

    private fun renderValues(sample: KestrelWeatherSample?) {
        val missing = pluginContext.getString(R.string.bc_kestrel_value_missing)
        // With no sample, all five lines show the missing text. Merged conditions are not
        // consulted even if the source has some.
        if (sample == null) {
            windView?.text = pluginContext.getString(
                R.string.bc_kestrel_wind_format, missing, missing
            )
            temperatureView?.text =
                pluginContext.getString(R.string.bc_kestrel_temp_format, missing)
            humidityView?.text =
                pluginContext.getString(R.string.bc_kestrel_humidity_format, missing)
            pressureView?.text =
                pluginContext.getString(R.string.bc_kestrel_pressure_hpa_format, missing)
            densityAltitudeView?.text = pluginContext.getString(
                R.string.bc_kestrel_da_format, missing, missing
            )
            return
        }

        // Wind is shown from the sample only.
        windView?.text = pluginContext.getString(
            R.string.bc_kestrel_wind_format,
            sample.windMps?.let { format(it, 1) } ?: missing,
            sample.windDirectionDeg?.let { "${format(it, 0)}°" } ?: missing
        )

        // A null merged result, or any null field in it, shows the missing text for that line
        // only.
        val merged = source.mergedConditions()
        temperatureView?.text = pluginContext.getString(
            R.string.bc_kestrel_temp_format,
            merged?.temperatureC?.let { format(it, 1) } ?: missing
        )
        humidityView?.text = pluginContext.getString(
            R.string.bc_kestrel_humidity_format,
            merged?.humidityPercent?.let { format(it, 0) } ?: missing
        )
        // For LINK-origin conditions the raw pressure from the sample is shown next to hPa, with 0
        // when the sample has no raw value. Any other origin shows hPa alone.
        pressureView?.text = merged?.pressureHpa?.let { hpa ->
            if (merged.origin == ConditionsOrigin.LINK) {
                pluginContext.getString(
                    R.string.bc_kestrel_pressure_format,
                    format(hpa, 1),
                    sample.pressureRaw ?: 0
                )
            } else {
                pluginContext.getString(R.string.bc_kestrel_pressure_hpa_format, format(hpa, 1))
            }
        } ?: pluginContext.getString(R.string.bc_kestrel_pressure_hpa_format, missing)

        // Both figures are always shown side by side, the meter's value first and the locally
        // computed one second. Either one can be missing on its own.
        val kestrelDa = sample.densityAltitudeM?.let { format(it, 0) } ?: missing
        val ownDa = ownDensityAltitude(sample)?.let { format(it, 0) } ?: missing
        densityAltitudeView?.text = pluginContext.getString(
            R.string.bc_kestrel_da_format, kestrelDa, ownDa
        )
    }

    private fun renderWarning(sample: KestrelWeatherSample?, state: KestrelConnectionState) {
        // The first matching case wins. An uncalibrated compass hides the pairing hint, and both
        // of them hide a density-altitude mismatch.
        val message = when {
            sample?.compassUncalibrated == true ->
                pluginContext.getString(R.string.bc_kestrel_compass_uncalibrated)
            source.looksSilent() || state == KestrelConnectionState.NO_DATA ->
                pluginContext.getString(R.string.bc_kestrel_hint_pairing)
            densityAltitudeDisagrees(sample) ->
                pluginContext.getString(R.string.bc_kestrel_da_mismatch)
            else -> null
        }
        warningView?.apply {
            text = message.orEmpty()
            visibility = if (message == null) View.GONE else View.VISIBLE
        }
    }

    /** Compares the meter's density altitude with our own calculation. */
    private fun densityAltitudeDisagrees(sample: KestrelWeatherSample?): Boolean {
        // Without a sample there is nothing to compare, so no mismatch warning is shown.
        sample ?: return false
        return DensityAltitudeCrossCheck.INSTANCE.disagrees(
            sample.densityAltitudeM,
            sample.temperatureC,
            confirmedPressureHpa()
        )
    }

    /**
     * Needs both the sample's temperature and a confirmed pressure, and either one being null
     * gives null. confirmedPressureHpa() reads source.latestSample(), not this parameter, so the
     * two inputs can come from different samples.
     */
    private fun ownDensityAltitude(sample: KestrelWeatherSample): Double? {
        val temperature = sample.temperatureC ?: return null
        val pressure = confirmedPressureHpa() ?: return null
        return DensityAltitudeCalculator.INSTANCE.calculateOrNull(temperature, pressure)
    }

    /**
     * Air pressure from the meter, otherwise the one from the form.
     */
    private fun confirmedPressureHpa(): Double? =
        source.latestSample()?.pressureHpa ?: formPressureHpa()

    /**
     * A SERVICE_PORT origin takes priority over any link state. Otherwise the pre-link states
     * report no link, and after that the service-port session state picks the label.
     */
    private fun originLabel(state: KestrelConnectionState): Int =
        when {
            source.conditionsOrigin() == ConditionsOrigin.SERVICE_PORT ->
                R.string.bc_kestrel_origin_service_port
            state == KestrelConnectionState.DISCONNECTED
                    || state == KestrelConnectionState.SCANNING
                    || state == KestrelConnectionState.BONDING ->
                R.string.bc_kestrel_origin_no_link
            source.servicePortState() == SessionState.SWEEPING ->
                R.string.bc_kestrel_origin_link_searching
            source.servicePortState() == SessionState.NO_TARGET ->
                R.string.bc_kestrel_origin_link_no_target
            else -> R.string.bc_kestrel_origin_link_silent
        }

    /**
     * The copy result replaces the mode label. The next render() writes the monitor on/off text
     * back.
     */
    private fun onCopyClicked() {
        val copied = onCopyRequested()
        modeView?.text = pluginContext.getString(
            if (copied) R.string.bc_kestrel_copied else R.string.bc_kestrel_copy_stale
        )
    }

    /**
     * The next mode is computed from the current one, so each click flips between MONITOR and OFF.
     * Because render() reads feedMode() again, the labels show whatever mode the lambda reports
     * after onMonitorChanged.
     */
    private fun onMonitorClicked() {
        val next =
            if (feedMode() == KestrelFeedMode.MONITOR) KestrelFeedMode.OFF
            else KestrelFeedMode.MONITOR
        onMonitorChanged(next)
        render(source.latestSample(), source.state())
    }

    /**
     * Maps each of the five connection states to its own status string.
     */
    private fun stateLabel(state: KestrelConnectionState): Int =
        when (state) {
            KestrelConnectionState.DISCONNECTED -> R.string.bc_kestrel_state_disconnected
            KestrelConnectionState.SCANNING -> R.string.bc_kestrel_state_scanning
            KestrelConnectionState.BONDING -> R.string.bc_kestrel_state_bonding
            KestrelConnectionState.CONNECTED -> R.string.bc_kestrel_state_connected
            KestrelConnectionState.NO_DATA -> R.string.bc_kestrel_state_no_data
        }

    /**
     * Integer division truncates. For example, 59999 ms gives 59 seconds, and 125000 ms gives 125
     * seconds, shown as 2 minutes.
     */
    private fun formatAge(ageMs: Long): String {
        val seconds = ageMs / 1000
        return if (seconds < 60) {
            pluginContext.getString(R.string.bc_kestrel_age_seconds, seconds.toInt())
        } else {
            pluginContext.getString(R.string.bc_kestrel_age_minutes, (seconds / 60).toInt())
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is. For example,
     * format(3.14159, 1) gives "3.1".
     */
    private fun format(value: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", value)

    /**
     * Bold keeps the TextView's current typeface family and only changes the style.
     */
    private fun label(text: String, sizeSp: Float, bold: Boolean = false): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = sizeSp
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
}
