package com.belsaren.plugin.ballistic.tools

import org.json.JSONObject

/**
 * ## Per-celownik ustawienia WEZ — nadpisywanie ustawien globalnych
 *
 * Nadpisanie ustawien WEZ (rozmiar tarczy, rozrzut broni, niepewnosci warunkow)
 * dla pojedynczego celu. Wszystkie pola sa opcjonalne. Pole `null` (albo wartosc
 * niedodatnia) = uzyj globalnej wartosci z `WezSettings`; ustawione pole = lokalne
 * nadpisanie TYLKO dla tego celu. Lokalnie ustawiane pola (np. sam rozmiar tarczy)
 * dziedzicza pozostale wartosci z globalnych ustawien. Rozmiar tarczy jest
 * nadpisywany tylko wtedy, gdy podano zarowno szerokosc, jak i wysokosc.
 *
 * Format persystencji:
 *  - [toJson] / [fromJson] — obiekt JSON z kluczami `w`, `h`, `moa`, `sWind`, `sMv`,
 *    `sRange`. Pominiety klucz = dziedziczenie globalnego; `fromJson` traktuje
 *    brakujacy klucz i wartosc NaN jak brak nadpisania.
 *  - [fromLegacy] — osobna sciezka dla starego formatu (dwie liczby: szerokosc
 *    i wysokosc tarczy).
 */
data class TargetWezOverride(
    val widthCm: Double? = null,
    val heightCm: Double? = null,
    val groupMoa: Double? = null,
    val windSigmaMps: Double? = null,
    val muzzleVelocitySigmaMps: Double? = null,
    val rangeSigmaMeters: Double? = null,
) {
    /**
     * Nakłada to nadpisanie na globalne [global] ustawienia WEZ. Każde pole
     * `null` lub niedodatnie dziedziczy wartosc globalna.
     */
    fun applyTo(global: WezSettings): WezSettings {
        // Non-positive values count as unset, so a zero or negative width or height falls back to
        // the global target size.
        val width = widthCm?.takeIf { it > 0.0 }
        val height = heightCm?.takeIf { it > 0.0 }
        // The size is all-or-nothing. A width without a valid height keeps the whole global
        // target, not a mixed width/height pair.
        val size = when {
            width != null && height != null -> TargetSize(width, height)
            else -> global.target
        }
        return WezSettings(
            target = size,
            uncertainty = WezUncertainty(
                groupSizeMoa = groupMoa orGlobal global.uncertainty.groupSizeMoa,
                windSigmaMps = windSigmaMps orGlobal global.uncertainty.windSigmaMps,
                muzzleVelocitySigmaMps = muzzleVelocitySigmaMps
                    orGlobal global.uncertainty.muzzleVelocitySigmaMps,
                rangeSigmaMeters = rangeSigmaMeters orGlobal global.uncertainty.rangeSigmaMeters,
            ),
        )
    }

    /**
     * Null, zero and negative all inherit the global value. For example, -1.0 orGlobal 2.0 gives
     * 2.0, and 1.5 orGlobal 2.0 gives 1.5.
     */
    private infix fun Double?.orGlobal(global: Double): Double = this?.takeIf { it > 0.0 } ?: global

    /** Brak jakiegokolwiek nadpisania = czysta globalna konfiguracja. */
    val isEmpty: Boolean
        get() = widthCm == null && heightCm == null && groupMoa == null &&
            windSigmaMps == null && muzzleVelocitySigmaMps == null && rangeSigmaMeters == null

    /**
     * Raw values are written as stored, including non-positive ones. They round-trip unchanged and
     * are only ignored later by applyTo. Null fields are left out, so the key is absent.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        widthCm?.let { put(KEY_WIDTH, it) }
        heightCm?.let { put(KEY_HEIGHT, it) }
        groupMoa?.let { put(KEY_GROUP_MOA, it) }
        windSigmaMps?.let { put(KEY_WIND_SIGMA, it) }
        muzzleVelocitySigmaMps?.let { put(KEY_MV_SIGMA, it) }
        rangeSigmaMeters?.let { put(KEY_RANGE_SIGMA, it) }
    }

    companion object {
        /**
         * Shared no-override instance. fromJson returns it for a null JSON object.
         */
        val EMPTY = TargetWezOverride()

        private const val KEY_WIDTH = "w"
        private const val KEY_HEIGHT = "h"
        private const val KEY_GROUP_MOA = "moa"
        private const val KEY_WIND_SIGMA = "sWind"
        private const val KEY_MV_SIGMA = "sMv"
        private const val KEY_RANGE_SIGMA = "sRange"

        fun fromJson(json: JSONObject?): TargetWezOverride {
            if (json == null) return EMPTY
            // optDouble yields NaN for a value that is not numeric, so both a missing key and an
            // unparseable value become null.
            fun optDoubleOrNull(key: String): Double? =
                if (json.has(key)) json.optDouble(key).takeIf { !it.isNaN() } else null
            return TargetWezOverride(
                widthCm = optDoubleOrNull(KEY_WIDTH),
                heightCm = optDoubleOrNull(KEY_HEIGHT),
                groupMoa = optDoubleOrNull(KEY_GROUP_MOA),
                windSigmaMps = optDoubleOrNull(KEY_WIND_SIGMA),
                muzzleVelocitySigmaMps = optDoubleOrNull(KEY_MV_SIGMA),
                rangeSigmaMeters = optDoubleOrNull(KEY_RANGE_SIGMA),
            )
        }

        /** Migracja starego formatu z samym rozmiarem tarczy; NaN oznacza brak wartosci. */
        fun fromLegacy(widthCm: Double?, heightCm: Double?): TargetWezOverride =
            TargetWezOverride(
                widthCm = widthCm?.takeIf { !it.isNaN() },
                heightCm = heightCm?.takeIf { !it.isNaN() },
            )
    }
}
