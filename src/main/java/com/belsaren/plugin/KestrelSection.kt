package com.belsaren.plugin

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import com.belsaren.plugin.kestrel.KestrelWeatherSource
import com.belsaren.plugin.kestrel.WeatherField
import com.belsaren.plugin.ui.kestrel.KestrelCalibrationDialog
import com.belsaren.plugin.ui.tabs.KestrelSectionController
import com.belsaren.plugin.ui.tabs.WeatherFormFields

/**
 * Makes the Kestrel source at start and hands its handler to ATAK's Bluetooth manager; when ATAK's
 * Bluetooth control had to be turned on for the scan, a toast says so.
 */
internal fun BelsaRenPlugin.startKestrel(pluginContext: Context) {
    // The context is passed as a lambda, so the source reads the map's current context each time
    // it needs one.
    kestrelSource = KestrelWeatherSource(pluginContext, sharedPrefs(), ::runOnMainThread, { mapView?.context }).also {
        it.onBluetoothControlEnabled = {
            mapView?.let { map ->
                Toast.makeText(map.context, textContext()?.getString(R.string.bc_kestrel_bt_control_enabled), Toast.LENGTH_SHORT).show()
            }
        }
        // The toast handler is set before register(), so it is already in place once the source is
        // registered.
        it.register()
    }
}

/** Closes the Kestrel section and lets go of the meter at stop. */
internal fun BelsaRenPlugin.stopKestrel() {
    // The section, which holds the source, is closed before the source lets go of the meter.
    kestrelSection?.onDestroy()
    kestrelSection = null
    kestrelSource?.unregister()
    kestrelSource = null
}

/**
 * Binds the conditions section's Kestrel buttons: connecting the meter, whose readings go into
 * the weather form in the units the settings choose, and its calibration window.
 */
internal fun BelsaRenPlugin.bindKestrelSection(root: View) {
    // Without a source or a text context nothing is bound, and the buttons stay without listeners.
    val source = kestrelSource ?: return
    val context = textContext() ?: return
    // The Activity is read when a dialog opens, not when the section is bound.
    val activity = { mapView?.context as? Activity }
    kestrelSection = KestrelSectionController(
        context, source,
        WeatherFormFields(
            root.findViewById(R.id.etWindSpeed), root.findViewById(R.id.etWindDirection), root.findViewById(R.id.etTemperature),
            root.findViewById(R.id.etPressure), root.findViewById(R.id.etHumidity),
        ),
        dialogContext = activity,
        onWeatherChanged = { refreshBallistics?.invoke() },
        formUnit = { field -> ballisticFieldOf(field)?.let(::unitOf) },
    ).also { it.bind(root) }
    root.findViewById<View>(R.id.btnKestrelCalibrate).setOnClickListener {
        activity()?.let { KestrelCalibrationDialog(it, context, source).show() }
    }
}

/** The form field a Kestrel reading goes into, or null when the form has none. */
private fun ballisticFieldOf(field: WeatherField): BallisticField? = when (field) {
    WeatherField.WIND_SPEED -> BallisticField.WIND_SPEED
    WeatherField.WIND_DIRECTION -> BallisticField.WIND_DIRECTION
    WeatherField.TEMPERATURE -> BallisticField.TEMPERATURE
    WeatherField.PRESSURE -> BallisticField.PRESSURE
    WeatherField.HUMIDITY -> BallisticField.HUMIDITY
    // Density altitude has no form field, so formUnit gets null for it.
    WeatherField.DENSITY_ALTITUDE -> null
}
