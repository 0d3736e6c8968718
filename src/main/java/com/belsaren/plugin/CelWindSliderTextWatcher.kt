/*
 * Copies a typed target value to the wind calculator's slider and value label. The shared
 * isSyncing ref is raised around those updates, and while it is raised the watcher returns at
 * once, so edits driven by the slider don't loop back.
 */
package com.belsaren.plugin

import android.text.Editable
import android.text.TextWatcher
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Synchronizacja pola tekstowego celu ↔ slider w kalkulatorze wiatru*/
class CelWindSliderTextWatcher(
    private val isSyncing: Ref.BooleanRef,
    private val celSeekBar: SeekBar,
    private val celValueLabel: TextView,
    private val formatValue: (Double) -> String,
    private val min: Double,
    private val max: Double,
    private val step: Double) : TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (isSyncing.element) return
        // Unparseable text leaves both widgets unchanged.
        val target = PolaLiczbowe.parseDecimal(s?.toString()) ?: return
        isSyncing.element = true
        celSeekBar.progress = BelsaRenPlugin.celWindSliderValueToProgress(min, max, step, target)
        // Only the label is clamped here: with min 0 and max 10, typing 15 shows formatValue(10).
        celValueLabel.text = formatValue(target.coerceIn(min, max))
        isSyncing.element = false
    }
}
