package com.belsaren.plugin.ui.firedialog

import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.TargetSize
import com.belsaren.plugin.journal.ShotLogEntry

/**
 * A target as the fire dialog calls it and logs it. [distanceMeters] and [azimuthDegrees] are
 * taken from the [shooter]'s position; [solution] is null while the target has no shot solution;
 * [wezPercent] is null while its WEZ is pending. [id] orders the targets ([com.belsaren.plugin
 * .firedialog.TargetSequence]); [uid] is the map item's uid written to the shot log, if any.
 */
internal data class FireDialogTarget(
    val id: String,
    val name: String,
    val mgrs: String,
    val distanceMeters: Double,
    val azimuthDegrees: Double,
    val heightAboveGroundMeters: Double,
    /** The size the target's WEZ is computed for. */
    val size: TargetSize,
    val solution: MilSolution?,
    val wezPercent: Double?,
    val shooter: ShotLogEntry.Shooter,
    val uid: String? = null,
)
