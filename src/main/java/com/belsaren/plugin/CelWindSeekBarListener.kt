/*
 * Drives a seek bar bound to a weather text field, updating only the label while dragging and
 * writing the field once on release. The shared isSyncing flag stops this listener from reacting
 * while a sync is in progress, and its own write to the field is wrapped in that flag.
 */
package com.belsaren.plugin

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class CelWindSeekBarListener(
    private val isSyncing: Ref.BooleanRef,
    private val celValueLabel: TextView,
    private val formatValue: (Double) -> String,
    private val min: Double,
    private val step: Double,
    private val max: Double,
    private val celSeekBar: SeekBar,
    private val plugin: BelsaRenPlugin,
    private val decimals: Int,
    private val weatherEditText: EditText,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set by code, or changed during a sync, leaves the label untouched.
        if (!fromUser || isSyncing.element) return
        val value = BelsaRenPlugin.celWindSliderProgressToValue(min, step, max, progress)
        celValueLabel.text = formatValue(value)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (isSyncing.element) return
        val value = BelsaRenPlugin.celWindSliderProgressToValue(
            min,
            step,
            max,
            (seekBar ?: celSeekBar).progress,
        )
        val text = plugin.fmt(value, decimals)
        // When the formatted value already matches the field, only the label is refreshed and no
        // redundant setText is made.
        if (weatherEditText.text?.toString() == text) {
            celValueLabel.text = formatValue(value)
            return
        }
        // Raised around setText so that listeners sharing isSyncing ignore the echo of this write.
        isSyncing.element = true
        weatherEditText.setText(text)
        isSyncing.element = false
    }
}
