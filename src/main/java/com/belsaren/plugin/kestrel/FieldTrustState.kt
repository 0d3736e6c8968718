package com.belsaren.plugin.kestrel

/**
 * Доверие к «живым» полям погоды: какие поля авто-питают форму и какие
 * помечены «ручное для расчёта» (автофид не трогает). Чистый stateful-класс без Android.
 */
class FieldTrustState {

    companion object {
        // По умолчанию доверяем тому, что прибор реально мерит: ветер, t°, влажность,
        // давление, DA.
        val MEASURED_FIELDS: Set<WeatherField> = setOf(
            WeatherField.WIND_SPEED, WeatherField.TEMPERATURE, WeatherField.HUMIDITY,
            WeatherField.PRESSURE, WeatherField.DENSITY_ALTITUDE,
        )
    }

    // По умолчанию доверяем полям, которые прибор реально мерит (см. MEASURED_FIELDS).
    private val confirmed: MutableSet<WeatherField> = MEASURED_FIELDS.toMutableSet()

    /** Поля, помеченные «ручное» — авто-фид НЕ перезаписывает, пока метка не снята. */
    private val manual: MutableSet<WeatherField> = mutableSetOf()

    fun isConfirmed(field: WeatherField): Boolean = field in confirmed

    /**
     * Returns a copy, so callers cannot change the trust state through it.
     */
    fun confirmedFields(): Set<WeatherField> = confirmed.toSet()

    /** Поставить/снять доверие полю. */
    fun confirm(field: WeatherField, on: Boolean) {
        // Does not touch the manual mark: a field confirmed while manual still stays out of the
        // auto-feed until released.
        if (on) confirmed.add(field) else confirmed.remove(field)
    }

    /** Снять все доверия. Ручные метки снимает [onDisconnected]. */
    fun clearConfirmations() = confirmed.clear()

    /** Восстановить сохранённый набор подтверждённых полей. */
    fun restoreConfirmed(fields: Set<WeatherField>) {
        // Replaces rather than merges, so an empty set leaves no field confirmed, not even
        // MEASURED_FIELDS.
        confirmed.clear()
        confirmed.addAll(fields)
    }

    /** Отключение прибора: снимаем ручные метки. */
    fun onDisconnected() {
        // Confirmations survive a disconnect; only the manual marks are cleared here.
        manual.clear()
    }

    /** Пометить поле «ручное». */
    fun takeManual(field: WeatherField) {
        manual.add(field)
    }

    fun isManual(field: WeatherField): Boolean = field in manual

    /** Снял метку «ручное» — поле снова питается прибором. */
    fun releaseManual(field: WeatherField) {
        // Removing a field that was never marked manual does nothing.
        manual.remove(field)
    }

    /**
     * Питает ли авто-фид поле в форму: подтверждено И не помечено «ручное».
     * Подтверждённое, но помеченное ручным, авто-фид не трогает; оно остаётся до снятия метки.
     */
    fun shouldFeedForm(field: WeatherField): Boolean = isConfirmed(field) && !isManual(field)
}
