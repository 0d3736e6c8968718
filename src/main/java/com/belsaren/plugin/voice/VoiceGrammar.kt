package com.belsaren.plugin.voice

import java.util.Locale

/**
 * Gramatyka rozpoznawania: jedyne frazy, które decoder Voska ma rozpoznawać.
 *
 * Każda fraza zaczyna się od [WAKE_WORD]. Wszystko spoza listy decoder zwraca
 * jako [UNKNOWN], a to ignorujemy.
 */
object VoiceGrammar {

    /** "[unk]": tak Vosk oznacza słowo spoza gramatyki. */
    const val UNKNOWN = "[unk]"

    /** Słowo-klucz, od którego zaczyna się każda fraza. */
    const val WAKE_WORD = "snajper"

    /**
     * Frazy w postaci, w jakiej je wypowiadasz.
     *
     * Przy porównaniu klucze przechodzą przez [normalize], tak samo jak tekst
     * z decodera.
     */
    private val PHRASES: Map<String, VoiceCommand> = linkedMapOf(
        "snajper następny"  to VoiceCommand.NEXT,
        "snajper dalej"     to VoiceCommand.NEXT,
        "snajper poprzedni" to VoiceCommand.PREVIOUS,
        "snajper wstecz"    to VoiceCommand.PREVIOUS,
        "snajper powtórz"   to VoiceCommand.REPEAT,
    )

    /** Gramatyka dla rozpoznawacza jako tablica JSON, razem z [UNKNOWN]. */
    fun asJson(): String =
        (PHRASES.keys + UNKNOWN).joinToString(", ", prefix = "[", postfix = "]") { "\"$it\"" }

    /**
     * Returns null for null, blank or "[unk]" text and for anything not in the list. Both sides
     * are normalized first, so "Snajper  Nastepny" matches "snajper następny".
     */
    fun commandFor(heard: String?): VoiceCommand? {
        if (heard.isNullOrBlank()) return null
        val key = normalize(heard)
        if (key.isEmpty() || key == UNKNOWN) return null
        // Keys are normalized on every call. The first match in insertion order wins.
        return PHRASES.entries.firstOrNull { normalize(it.key) == key }?.value
    }

    /** Lista fraz do wyświetlenia użytkownikowi. */
    fun phrases(): List<String> = PHRASES.keys.toList()

    /**
     * Sprowadza tekst do wspólnej postaci: małe litery, bez ogonków,
     * pojedyncze spacje między słowami.
     */
    private fun normalize(text: String): String =
        text.lowercase(Locale.ROOT)
            .map { DIACRITICS[it] ?: it }
            .joinToString("")
            .split(WHITESPACE)
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * Splitting on this regex and dropping empty pieces also trims leading and trailing
     * whitespace.
     */
    private val WHITESPACE = Regex("\\s+")

    /**
     * Only lowercase letters are listed because normalize lowercases before this lookup.
     */
    private val DIACRITICS: Map<Char, Char> = mapOf(
        'ą' to 'a', 'ć' to 'c', 'ę' to 'e', 'ł' to 'l', 'ń' to 'n',
        'ó' to 'o', 'ś' to 's', 'ź' to 'z', 'ż' to 'z',
    )
}
