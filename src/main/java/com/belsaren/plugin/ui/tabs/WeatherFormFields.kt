package com.belsaren.plugin.ui.tabs

import android.widget.EditText

/**
 * The weather fields of the conditions section that the Kestrel feed writes.
 */
internal data class WeatherFormFields(
    val windSpeed: EditText?,
    val windDirection: EditText?,
    val temperature: EditText?,
    val pressure: EditText?,
    val humidity: EditText?,
)
