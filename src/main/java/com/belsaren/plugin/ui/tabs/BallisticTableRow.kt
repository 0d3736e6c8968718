package com.belsaren.plugin.ui.tabs

/**
 * Angles and times arrive preformatted as text; only machNumber stays numeric.
 */
data class BallisticTableRow(
    val elevationMil: String,
    val directionMil: String,
    val dropText: String,
    val timeOfFlightText: String,
    val machNumber: Double,
)
