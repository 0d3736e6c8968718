/*
 * Resets the rifle form held in the shared bindings: every text field is emptied and both spinners
 * return to the default strings given at construction.
 */
package com.belsaren.plugin.ui.tabs

import android.widget.Spinner

internal class BallisticPanelController(
    private val bindings: RifleFormBindings,
    private val setSpinnerValue: (Spinner?, String) -> Unit,
    private val defaultDragModel: String,
    private val defaultTwistDirection: String,
) {
    fun clearForm() {
        // Safe calls skip any view the bindings hold as null.
        bindings.etProfileName?.setText("")
        bindings.etZeroDistance?.setText("")
        bindings.etScopeHeight?.setText("")
        bindings.etMuzzleVelocity?.setText("")
        bindings.etBulletWeight?.setText("")
        bindings.etBallisticCoeff?.setText("")
        bindings.etTwistRate?.setText("")
        bindings.etEffectiveRange?.setText("")
        setSpinnerValue(bindings.spinnerDragModel, defaultDragModel)
        setSpinnerValue(bindings.spinnerTwistDir, defaultTwistDirection)
    }
}
