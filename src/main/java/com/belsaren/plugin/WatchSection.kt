package com.belsaren.plugin

import android.app.Activity
import android.content.Context
import com.belsaren.plugin.garmin.WatchLink
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.ui.garmin.WatchPairingDialog

/**
 * Opens the watch pairing dialog (the settings' pair button). Its start button starts a
 * [WatchLink] over the settings' transport with the OP targets ([BelsaRenPlugin.watchTargets]),
 * its stop button stops it; the settings record the choice.
 */
internal fun BelsaRenPlugin.showWatchPairing() {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    // The dialog reads the link through a getter, so it sees the link made after its start button.
    val dialog = WatchPairingDialog(activity, context, { watchLink }) { enabled ->
        if (enabled) startWatchLink(activity) else watchLink?.stop()
        // Without shared preferences the link still starts or stops, but the choice is neither
        // kept in pluginSettings nor saved.
        sharedPrefs()?.let { preferences ->
            pluginSettings = pluginSettings.withWatchEnabled(enabled).also { SettingsStore(PrefsSettingsStorage(preferences)).save(it) }
        }
    }
    watchPairingDialog = dialog
    dialog.show()
}

private fun BelsaRenPlugin.startWatchLink(context: Context) {
    // The targets are read again on each call, so the watch follows the OP targets as they change;
    // with no provider the count is 0.
    val targets = { watchTargets?.invoke().orEmpty() }
    watchLink = WatchLink(
        context,
        targetCount = { targets().size },
        solutionAt = { targets()[it] },
        onStateChanged = { watchPairingDialog?.onStateChanged() },
        transport = pluginSettings.watchTransport,
    ).also { it.start() }
}
