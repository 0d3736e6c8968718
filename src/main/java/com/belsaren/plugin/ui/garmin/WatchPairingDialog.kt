/*
 * Builds the dialog's views in code and keeps the status labels and button so that render can
 * refresh them in place. The link is fetched through the provider on every render or click, so it
 * always shows the current link, which may be null. Show must run first, because the views exist
 * only after it. A click either stops a running link or, on Android 12 and later, checks the
 * Bluetooth runtime permissions before enabling; if any are missing it asks for them instead.
 */
package com.belsaren.plugin.ui.garmin

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belsaren.plugin.R
import com.belsaren.plugin.garmin.WatchLink
import com.belsaren.plugin.garmin.WatchLinkState
import com.belsaren.plugin.ui.common.createRequester

/**
 * Dialog for pairing the companion watch: shows an intro and the steps, the
 * link state and connected device, and a button that starts or stops the
 * watch link. [onStateChanged] refreshes the status while the dialog is shown.
 */
class WatchPairingDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    private val link: () -> WatchLink?,
    private val onEnabledChanged: (Boolean) -> Unit,
) {
    /**
     * Null until show and again after close, so onStateChanged does nothing then.
     */
    private var dialog: AlertDialog? = null
    /**
     * These views are null before show builds them, which is why render uses safe calls on them.
     */
    private var stateView: TextView? = null
    private var deviceView: TextView? = null
    private var toggleButton: Button? = null

    fun show() {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 8)
        }
        container.addView(label(pluginContext.getString(R.string.bc_watch_intro), 12f))
        container.addView(label(pluginContext.getString(R.string.bc_watch_steps), 12f))

        // Created with empty text; render fills in the state and device right after the dialog is
        // shown.
        stateView = label("", 13f, bold = true)
        deviceView = label("", 12f)
        container.addView(stateView)
        container.addView(deviceView)

        val toggleRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, 16, 0, 0)
        }
        val button = Button(activity).apply {
            textSize = 11f
            setOnClickListener { onToggleClicked() }
        }
        toggleButton = button
        toggleRow.addView(button)
        container.addView(toggleRow)

        val builder = AlertDialog.Builder(activity).setView(container)
        dialog = createRequester(
            builder,
            activity,
            pluginContext.getString(R.string.bc_watch_title),
            pluginContext.getString(R.string.common_close),
        )
        dialog?.show()
        // Called once here so the first state appears at once rather than waiting for a state
        // change.
        render()
    }

    fun close() {
        dialog?.dismiss()
        dialog = null
    }

    /** Refreshes the status line and the button while the dialog is showing. */
    fun onStateChanged() {
        if (dialog?.isShowing == true) {
            // View text must be set on the UI thread; runOnUiThread runs render at once if already
            // there, or posts it otherwise.
            activity.runOnUiThread(::render)
        }
    }

    private fun render() {
        val link = link()
        // A null link is shown as OFF, with the no-device text and the start label.
        val state = link?.state ?: WatchLinkState.OFF
        stateView?.text = pluginContext.getString(R.string.bc_watch_state_format, stateLabel(state))
        deviceView?.text = link?.deviceName?.let {
            pluginContext.getString(R.string.bc_watch_device_format, it)
        } ?: pluginContext.getString(R.string.bc_watch_device_none)
        toggleButton?.text = pluginContext.getString(
            if (link?.isRunning == true) R.string.bc_watch_action_stop
            else R.string.bc_watch_action_start
        )
    }

    private fun onToggleClicked() {
        val running = link()?.isRunning == true
        // Stopping needs no permission check, so a running link is switched off at once.
        if (running) {
            onEnabledChanged(false)
            render()
            return
        }
        if (!hasPermissions()) {
            requestPermissions()
            // The link is not enabled on this click; this notice stays until the next render.
            stateView?.text = pluginContext.getString(R.string.bc_watch_permission_asked)
        } else {
            onEnabledChanged(true)
            render()
        }
    }

    private fun stateLabel(state: WatchLinkState): String = pluginContext.getString(
        when (state) {
            WatchLinkState.OFF -> R.string.bc_watch_state_off
            WatchLinkState.ADVERTISING -> R.string.bc_watch_state_advertising
            WatchLinkState.CONNECTED -> R.string.bc_watch_state_connected
            WatchLinkState.UNAVAILABLE -> R.string.bc_watch_state_unavailable
        }
    )

    private fun label(text: String, size: Float, bold: Boolean = false): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = size
            setPadding(0, 4, 0, 4)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun hasPermissions(): Boolean {
        // Below Android 12 (API 31) these permissions are not runtime permissions, so they count
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return REQUIRED.all {
            activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        activity.requestPermissions(REQUIRED, PERMISSION_REQUEST_CODE)
    }

    private companion object {
        /**
         * Passed to requestPermissions so that the activity's result callback can tell which
         * request the result belongs to.
         */
        const val PERMISSION_REQUEST_CODE = 9711

        // runtime Bluetooth permissions needed from Android 12 on
        val REQUIRED = arrayOf(
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT",
        )
    }
}
