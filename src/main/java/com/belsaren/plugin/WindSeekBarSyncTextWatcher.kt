/*
 * Moves the wind slider to match a typed wind value, converting the value with
 * windSeekBarSyncValueToProgress.
 */
package com.belsaren.plugin

import android.text.Editable
import android.text.TextWatcher
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/** Synchronizacja pola tekstowego wiatru ↔ slider w kalkulatorze wiatru*/
class WindSeekBarSyncTextWatcher(
    private val isSyncing: Ref.BooleanRef,
    private val seekBar: SeekBar,
    private val min: Double,
    private val max: Double,
    private val step: Double) : TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Edits made by the slider listener arrive with isSyncing raised and are ignored, so they
        // don't move the slider again.
        if (isSyncing.element) return
        // Unparseable text leaves the slider where it is.
        val value = PolaLiczbowe.parseDecimal(s?.toString()) ?: return
        isSyncing.element = true
        seekBar.progress = BelsaRenPlugin.windSeekBarSyncValueToProgress(min, max, step, value)
        isSyncing.element = false
    }
}
