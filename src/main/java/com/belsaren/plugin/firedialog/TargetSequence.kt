package com.belsaren.plugin.firedialog

/**
 * Czysta logika wyboru następnego celu. Bez state'u,
 * Android-free — łatwo testowalna.
 *
 * [next] zwraca kolejny cel wg [TargetOrder] względem bieżącego celu,
 * pomijając cele już trafione. Funkcja dystansu jest podawana przez
 * wywołującego i używana tylko dla NEAREST.
 * Wymaga co najmniej dwóch wpisów — przy 0 lub 1 brak kolejnego.
 */
object TargetSequence {

    data class Entry(val id: String, val azimuthDegrees: Double)

    fun next(
        entries: List<Entry>,
        currentId: String,
        order: TargetOrder,
        served: Set<String> = emptySet(),
        hit: Set<String> = emptySet(),
        distanceBetween: (fromId: String, toId: String) -> Double = { _, _ -> 0.0 },
    ): String? {
        if (entries.size < 2) return null
        // Kolejność posortowana (azymut rosnąco, potem id) to baza dla RIGHT/LEFT
        // i deterministyczny tie-break dla NEAREST.
        val sorted = entries.sortedWith(
            compareBy<Entry> { normalize(it.azimuthDegrees) }.thenBy { it.id },
        )
        val startIndex = sorted.indexOfFirst { it.id == currentId }
        // If the current id is not in the list, there is no next target.
        if (startIndex < 0) return null

        return when (order) {
        TargetOrder.RIGHT -> sweep(sorted, startIndex, hit, direction = 1)
        TargetOrder.LEFT -> sweep(sorted, startIndex, hit, direction = -1)
        TargetOrder.NEAREST -> sorted
            .filter {
                // Served ids are skipped only for NEAREST. RIGHT and LEFT exclude only hit ids.
                it.id != currentId &&
                    it.id !in served &&
                    it.id !in hit
            }
            .minByOrNull { distanceBetween(currentId, it.id) }
            ?.id
        }
    }

    private fun sweep(
        sorted: List<Entry>,
        startIndex: Int,
        excluded: Set<String>,
        direction: Int,
    ): String? {
        val n = sorted.size
        // The offset starts at 1, so the current target is never returned. After n-1 steps every
        // other entry has been checked, and the result is null if all of them are excluded.
        for (offset in 1 until n) {
            // The double modulo keeps the index in 0..n-1 when direction is -1. For n=4, start 0,
            // offset 1: (-1 % 4 + 4) % 4 = 3, so the sweep wraps to the last entry.
            val candidate = sorted[((startIndex + direction * offset) % n + n) % n]
            if (candidate.id !in excluded) return candidate.id
        }
        return null
    }

    private fun normalize(degrees: Double): Double {
        // Kotlin % keeps the sign of the dividend: -30 % 360 = -30, which becomes 330 below; 370
        // becomes 10.
        val m = degrees % 360.0
        return if (m < 0) m + 360.0 else m
    }
}
