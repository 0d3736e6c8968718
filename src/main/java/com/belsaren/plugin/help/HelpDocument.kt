package com.belsaren.plugin.help

/**
 * Jedna sekcja podrecznika.
 *
 * @property id       Znacznik sekcji, do ktorego skacze spis tresci.
 * @property title    Tytul sekcji.
 * @property bodyHtml Tresc sekcji w HTML.
 */
data class HelpSection(
    val id: String,
    val title: String,
    val bodyHtml: String,
)

/**
 * Tytul dokumentu, czesc przed pierwsza sekcja, lista sekcji oraz
 * problemy napotkane przez parser.
 */
data class HelpDocument(
    val title: String,
    val introHtml: String,
    val sections: List<HelpSection>,
    val problems: List<String> = emptyList(),
)
