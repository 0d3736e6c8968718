/*
 * When the field loses focus, clamps its parsed number into min..max, rewrites the text only if
 * clamping changed it, then runs afterClamp whether or not the text parsed.
 */
package com.belsaren.plugin

import android.view.View
import android.widget.EditText

internal class RangeClampFocusListener(
    private val editText: EditText,
    private val min: Double,
    private val max: Double,
    private val plugin: BelsaRenPlugin,
    private val decimals: Int,
    private val afterClamp: (() -> Unit)?
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            val value = PolaLiczbowe.parseDecimal(editText.text?.toString())
            if (value != null) {
                val clamped = value.coerceIn(min, max)
                // With min 0 and max 50, an entry of 63 becomes fmt(50, decimals).
                if (clamped != value) editText.setText(plugin.fmt(clamped, decimals))
            }
            afterClamp?.invoke()
        }
    }
}
