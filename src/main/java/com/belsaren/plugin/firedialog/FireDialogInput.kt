package com.belsaren.plugin.firedialog

/**
 * Reference values that seed a spotter/shooter fire dialog. [elevation] and
 * [windage] may be absent; [FireDialogScript] then uses its placeholder.
 */
data class FireDialogInput(
    val targetDescription: String,
    val range: String,
    val elevation: String?,
    val windage: String?,
)
