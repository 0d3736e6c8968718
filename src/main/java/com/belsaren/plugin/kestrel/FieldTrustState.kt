package com.belsaren.plugin.kestrel

/**
 * Trust in the "live" weather fields: which fields auto-feed the form and which are marked
 * "manual for the calculation" (the auto-feed leaves them alone). Plain stateful class, no Android.
 */
class FieldTrustState {

    companion object {
        // By default we trust what the instrument really measures: wind, temperature, humidity,
        // pressure, DA.
        val MEASURED_FIELDS: Set<WeatherField> = setOf(
            WeatherField.WIND_SPEED, WeatherField.TEMPERATURE, WeatherField.HUMIDITY,
            WeatherField.PRESSURE, WeatherField.DENSITY_ALTITUDE,
        )
    }

    // By default we trust the fields that the instrument really measures (see MEASURED_FIELDS).
    private val confirmed: MutableSet<WeatherField> = MEASURED_FIELDS.toMutableSet()

    /** Fields marked "manual": the auto-feed does NOT overwrite them until the mark is removed. */
    private val manual: MutableSet<WeatherField> = mutableSetOf()

    fun isConfirmed(field: WeatherField): Boolean = field in confirmed

    /**
     * Returns a copy, so callers cannot change the trust state through it.
     */
    fun confirmedFields(): Set<WeatherField> = confirmed.toSet()

    /** Sets or removes trust in a field. */
    fun confirm(field: WeatherField, on: Boolean) {
        // Does not touch the manual mark: a field confirmed while manual still stays out of the
        // auto-feed until released.
        if (on) confirmed.add(field) else confirmed.remove(field)
    }

    /** Removes all trust. Manual marks are removed by [onDisconnected]. */
    fun clearConfirmations() = confirmed.clear()

    /** Restores a saved set of confirmed fields. */
    fun restoreConfirmed(fields: Set<WeatherField>) {
        // Replaces rather than merges, so an empty set leaves no field confirmed, not even
        // MEASURED_FIELDS.
        confirmed.clear()
        confirmed.addAll(fields)
    }

    /** Instrument disconnected: the manual marks are removed. */
    fun onDisconnected() {
        // Confirmations survive a disconnect; only the manual marks are cleared here.
        manual.clear()
    }

    /** Marks a field "manual". */
    fun takeManual(field: WeatherField) {
        manual.add(field)
    }

    fun isManual(field: WeatherField): Boolean = field in manual

    /** Removes the "manual" mark: the field is fed by the instrument again if it is confirmed. */
    fun releaseManual(field: WeatherField) {
        // Removing a field that was never marked manual does nothing.
        manual.remove(field)
    }

    /**
     * Whether the auto-feed feeds the field into the form: confirmed AND not marked "manual".
     * A confirmed field marked manual is left alone by the auto-feed until the mark is removed.
     */
    fun shouldFeedForm(field: WeatherField): Boolean = isConfirmed(field) && !isManual(field)
}
