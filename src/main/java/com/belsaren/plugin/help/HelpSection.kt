package com.belsaren.plugin.help

/** Rozdział pomocy (`<h2 id="…">`) wraz ze swoim surowym HTML. */
data class HelpSection(
    val id: String,
    val title: String,
    /** HTML między tym `<h2>` a następnym (lub końcem pliku). */
    val bodyHtml: String,
)
