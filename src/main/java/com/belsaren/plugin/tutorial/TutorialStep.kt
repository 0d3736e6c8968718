package com.belsaren.plugin.tutorial

/**
 * Jeden krok samouczka: zakladka [tab], widok [anchorViewId] w panelu, przy ktorym stoi podpowiedz,
 * oraz jej tytul [titleRes] i tekst [textRes] (`R.string.bc_tut_*`).
 */
data class TutorialStep(
    val tab: TutorialTab,
    val anchorViewId: Int,
    val titleRes: Int,
    val textRes: Int,
)
