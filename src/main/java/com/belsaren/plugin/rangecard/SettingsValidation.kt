/*
 * Holds the result of checking range card settings: either the accepted settings or the list of
 * errors found.
 */
package com.belsaren.plugin.rangecard

sealed class SettingsValidation {
    data class Valid(val settings: RangeCardSettings) : SettingsValidation()
    data class Invalid(val errors: List<SettingsError>) : SettingsValidation()
}
