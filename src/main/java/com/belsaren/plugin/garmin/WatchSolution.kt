package com.belsaren.plugin.garmin

/**
 * Rozwiazanie przygotowane do wyslania na zegarek: numer na liscie,
 * nazwa, odleglosc, poprawka w pionie i poprawka na wiatr.
 */
data class WatchSolution(
    val index: Int,
    val count: Int,
    val name: String,
    val range: String,
    val elevation: String,
    val windage: String
) {
    init {
        require(count >= 0) { "count nie moze byc ujemny" }
        require(index >= 0) { "index nie moze byc ujemny" }
        // An empty list (count 0) accepts index 0, which empty() relies on; otherwise the index
        // must point inside the list.
        require(count == 0 || index < count) {
            "index $index poza lista o dlugosci $count"
        }
    }

    /**
     * Pola laczone separatorem "|" i przyciete do 20 bajtow UTF-8.
     */
    fun dataBytes(): ByteArray =
        truncateUtf8(
            listOf("${index + 1}/$count", range, elevation, windage)
                .joinToString("|"),
            WatchProtocol.MAX_PAYLOAD
        )

    /**
     * Limited to 20 bytes like the data line, so a long name is cut rather than rejected.
     */
    fun nameBytes(): ByteArray =
        truncateUtf8(name, WatchProtocol.MAX_PAYLOAD)

    companion object {
        // Placeholder for an empty list; dataBytes gives "1/0|---|---|---".
        fun empty() = WatchSolution(
            index = 0,
            count = 0,
            name = "---",
            range = "---",
            elevation = "---",
            windage = "---"
        )

        /**
         * Limit liczony w bajtach UTF-8, nie w znakach — "°" to
         * ich dwa. Zwraca bajty, zeby wywolujacy nie musial
         * ponownie liczyc dlugosci.
         */
        fun truncateUtf8(text: String, maxBytes: Int): ByteArray {
            val bytes = text.toByteArray(Charsets.UTF_8)
            if (bytes.size <= maxBytes) return bytes
            // Skracamy o jeden znak, az wynik zmiesci sie w limicie.
            for (cut in text.length downTo 1) {
                val attempt = text.substring(0, cut).toByteArray(Charsets.UTF_8)
                if (attempt.size <= maxBytes) return attempt
            }
            // Only reached when even the first char exceeds maxBytes, e.g. a limit of zero.
            return ByteArray(0)
        }
    }
}
