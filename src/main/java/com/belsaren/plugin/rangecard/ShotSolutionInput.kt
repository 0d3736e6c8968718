package com.belsaren.plugin.rangecard

/** Raw text of the Shot Solution elevation and windage fields. */
data class ShotSolutionInput(val elevation: String, val windage: String)
