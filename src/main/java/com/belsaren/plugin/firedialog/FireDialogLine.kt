package com.belsaren.plugin.firedialog

/** One line of dialog: which side speaks it, which call it is, and the
 *  values spliced into it. */
data class FireDialogLine(
    val speaker: Speaker,
    val key: FireDialogLineKey,
    val args: List<String> = emptyList(),
    /** Set on lines that are stressed (the spotter-owns-wind value call). */
    val emphasis: Boolean = false,
)
