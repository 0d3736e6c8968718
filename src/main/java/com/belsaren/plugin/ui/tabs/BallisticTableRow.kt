/*
 * Carries one table row: preformatted display strings plus a raw numeric Mach number.
 */
package com.belsaren.plugin.ui.tabs

data class BallisticTableRow(
    val elevationText: String,
    val directionText: String,
    val dropText: String,
    val timeOfFlightText: String,
    val machNumber: Double,
)
