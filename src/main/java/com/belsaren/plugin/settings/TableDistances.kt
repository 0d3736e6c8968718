package com.belsaren.plugin.settings

/**
 * Konfiguracja zakresu dystansow tabeli strzelniczej: wiersze od [minMeters] do [maxMeters]
 * krokiem [stepMeters]. Min i max sa ograniczone do [MIN_METERS]..[MAX_METERS], krok pochodzi z listy
 * [STEPS], a liczba wierszy nie przekracza [MAX_ROWS].
 *
 * [DEFAULT] to zakres 100-2000 m krokiem 100 m.
 */
data class TableDistances(
    val minMeters: Int = DEFAULT_MIN_METERS,
    val maxMeters: Int = DEFAULT_MAX_METERS,
    val stepMeters: Int = DEFAULT_STEP_METERS,
) {
    /** Dystanse wierszy od min w gore, krokiem (po normalizacji), najwyzej [MAX_ROWS] wierszy. */
    fun distances(): List<Int> {
        val d = normalized()
        val result = ArrayList<Int>()
        var distance = d.minMeters
        // With step 10 over 10..2000 there would be 200 rows. The cap stops at 100 rows, the last
        // at 1000 m, so truncated is true.
        while (distance <= d.maxMeters && result.size < MAX_ROWS) {
            result.add(distance)
            distance += d.stepMeters
        }
        return result
    }

    /** Dystans ostatniego wiersza tabeli (albo min, gdy tabela jest pusta). */
    val effectiveMaxMeters: Int
        get() = distances().lastOrNull() ?: normalized().minMeters

    /** `true`, gdy tabele przycial limit [MAX_ROWS], a kolejny wiersz zmiescilby sie jeszcze w max. */
    val truncated: Boolean
        get() {
            val lastRow = distances().lastOrNull() ?: return false
            // The row after the last one is compared against max. When true, rows are missing only
            // because of MAX_ROWS, not because the range ended.
            return lastRow + normalized().stepMeters <= normalized().maxMeters
        }

    /**
     * Krok spoza [STEPS] > [DEFAULT_STEP_METERS]; min i max przyciete do [MIN_METERS]..[MAX_METERS];
     * gdy max <= min, max = min + krok (najwyzej [MAX_METERS]).
     */
    fun normalized(): TableDistances {
        // An off-list step is replaced rather than rounded to the nearest allowed step. A step of
        // 30 becomes 100, not 25.
        val step = if (stepMeters in STEPS) stepMeters else DEFAULT_STEP_METERS
        val min = minMeters.coerceIn(MIN_METERS, MAX_METERS)
        val max = maxMeters.coerceIn(MIN_METERS, MAX_METERS)
        // When min is clamped to 2000, max stays 2000 and the table has a single row. Normalizing
        // the result again leaves it unchanged.
        return if (max <= min) {
            TableDistances(min, (min + step).coerceAtMost(MAX_METERS), step)
        } else {
            TableDistances(min, max, step)
        }
    }

    companion object {
        /** Wartosc domyslna MIN tabeli (m). */
        const val DEFAULT_MIN_METERS = 100

        /** Wartosc domyslna MAX tabeli (m). */
        const val DEFAULT_MAX_METERS = 2000

        /** Wartosc domyslna STEP tabeli (m). */
        const val DEFAULT_STEP_METERS = 100

        /** Dolne ograniczenie min / max (m). */
        const val MIN_METERS = 10

        /** Gorne ograniczenie min / max (m). */
        const val MAX_METERS = 2000

        /** Dopuszczalne kroki (m). */
        val STEPS = listOf(10, 25, 50, 100)

        /** Twardy pulap liczby wierszy ([distances]). */
        const val MAX_ROWS = 100

        /**
         * 100..2000 m at 100 m gives 20 rows, well within MAX_ROWS.
         */
        val DEFAULT = TableDistances()
    }
}
