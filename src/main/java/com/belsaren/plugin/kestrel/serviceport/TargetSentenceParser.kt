package com.belsaren.plugin.kestrel.serviceport

/**
 * Parses the meter's `:TS` target-status sentence into [LockedConditions].
 */
object TargetSentenceParser {

    /** Sentence tag this parser accepts. */
    private const val TAG = ":TS"

    // Fields are separated by commas and/or spaces (see ServicePortSentence.FIELD_SEPARATOR).
    private const val INDEX_SLOT = 1
    /**
     * Indexes count the tag as field 0, so the slot is the first field after ":TS".
     */
    private const val INDEX_TEMPERATURE = 12
    private const val INDEX_PRESSURE = 13
    private const val INDEX_HUMIDITY = 14
    private const val INDEX_GUN = 27
    // The last field keeps any remaining separators.
    private const val PARTS_LIMIT = 28
    private const val MIN_PARTS = 28

    /** One inHg equals this many hPa. */
    private const val HPA_PER_INHG = 33.863886666667

    /**
     * Returns `null` (never throws) for a checksum that doesn't verify, a wrong tag, too few fields, or a
     * temperature/pressure/humidity field that doesn't parse as a decimal.
     */
    fun parse(sentence: String, nowMs: Long): LockedConditions? {
        // A sentence whose checksum does not verify is dropped; stripping the checksum of a verified
        // one keeps it from being read as a data field.
        if (!ServicePortSentence.verifyChecksum(sentence)) return null
        val trimmed = ServicePortSentence.stripChecksum(sentence).trim()
        // The tag is compared case-sensitively.
        if (ServicePortSentence.tagOf(trimmed) != TAG) return null
        val parts = trimmed.split(ServicePortSentence.FIELD_SEPARATOR, limit = PARTS_LIMIT)
        if (parts.size < MIN_PARTS) return null

        val temperatureF = parts[INDEX_TEMPERATURE].toDoubleOrNull() ?: return null
        val pressureInHg = parts[INDEX_PRESSURE].toDoubleOrNull() ?: return null
        val relativeHumidity = parts[INDEX_HUMIDITY].toDoubleOrNull() ?: return null

        return LockedConditions(
            temperatureC = fahrenheitToCelsius(temperatureF),
            pressureHpa = inHgToHpa(pressureInHg),
            humidityPercent = relativeHumidity,
            gunName = parts[INDEX_GUN].trim(),
            slot = parts[INDEX_SLOT].toIntOrNull() ?: 0,
            timestampMs = nowMs,
        )
    }

    fun fahrenheitToCelsius(fahrenheit: Double): Double = (fahrenheit - 32.0) * 5.0 / 9.0

    /**
     * For example, 29.92 inHg gives about 1013.2 hPa.
     */
    fun inHgToHpa(inHg: Double): Double = inHg * HPA_PER_INHG
}
