package com.belsaren.plugin.ui.tabs

import android.widget.EditText
import android.widget.Spinner

/**
 * Pola formularza profilu broni.
 */
internal data class RifleFormBindings(
    val etProfileName: EditText?,
    val etZeroDistance: EditText?,
    val etScopeHeight: EditText?,
    val etMuzzleVelocity: EditText?,
    val etBulletWeight: EditText?,
    val etBallisticCoeff: EditText?,
    val spinnerDragModel: Spinner?,
    val etTwistRate: EditText?,
    val spinnerTwistDir: Spinner?,
    val spinnerReticle: Spinner?,
    val etEffectiveRange: EditText?,
)
