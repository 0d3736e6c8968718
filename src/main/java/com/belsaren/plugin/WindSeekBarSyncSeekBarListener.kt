/*
 * Writes the wind slider's value back to the text field once the user releases the slider.
 * windSeekBarSyncProgressToValue turns the progress into a value and plugin.fmt formats it. The
 * shared isSyncing ref is raised around setText, so a text watcher that shares the ref ignores
 * that edit.
 */
package com.belsaren.plugin

import android.widget.EditText
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/** Synchronizacja slidera wiatru ↔ pole tekstowe kalkulatora wiatru*/
class WindSeekBarSyncSeekBarListener(
    private val isSyncing: Ref.BooleanRef,
    private val seekBar: SeekBar,
    private val plugin: BelsaRenPlugin,
    private val decimals: Int,
    private val editText: EditText,
    private val min: Double,
    private val step: Double,
    private val max: Double) : SeekBar.OnSeekBarChangeListener{
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser && !isSyncing.element) {
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar?) {}
    override fun onStopTrackingTouch(bar: SeekBar?) {
        if (isSyncing.element) return
        val value = BelsaRenPlugin.windSeekBarSyncProgressToValue(
            min,
            step,
            max,
            (bar ?: seekBar).progress,
        )
        val formatted = plugin.fmt(value, decimals)
        // setText is skipped when the text already matches, which avoids a needless change event.
        if (editText.text?.toString() != formatted) {
            isSyncing.element = true
            editText.setText(formatted)
            isSyncing.element = false
        }
    }
}
