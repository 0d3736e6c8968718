package com.belsaren.plugin

import android.app.Activity
import android.view.View
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.range.EffectiveRangeOverlay
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.trajectory.BulletPathOverlay
import com.belsaren.plugin.ui.settings.SettingsDialog

/** Binds the tools section's settings button. */
internal fun BelsaRenPlugin.bindSettingsSection(root: View) {
    root.findViewById<View>(R.id.btnToolsSettings).setOnClickListener { showSettings() }
}

/**
 * Opens the settings dialog: it reads [BelsaRenPlugin.pluginSettings] as last changed, each change
 * is saved and applied at once ([changeSettings]); its pair button opens the watch pairing.
 */
private fun BelsaRenPlugin.showSettings() {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    SettingsDialog(
        activity, context, { pluginSettings }, ::changeSettings, onPairWatch = ::showWatchPairing, voiceStatus = ::voiceStatus,
    ).show()
}

/**
 * Saves [settings] and applies what changed: dialogs take a new language at once (through
 * [BelsaRenPlugin.textContext]) and the pane when it is next opened; new units show the form again
 * in them; the notation recomputes the solutions; the map switches draw or clear their overlays;
 * the voice switch starts or stops the voice commands.
 * The fire dialog, the firing table and the watch read their settings when they are next shown.
 */
private fun BelsaRenPlugin.changeSettings(settings: PluginSettings) {
    // The previous settings must be taken before replacing them, since the branches below compare
    // against them.
    val previous = pluginSettings
    pluginSettings = settings
    // Without preferences the change lives only in memory until stop.
    sharedPrefs()?.let { SettingsStore(PrefsSettingsStorage(it)).save(settings) }
    when {
        // The checks run in this order, and only the first difference is acted on.
        settings.language != previous.language -> dropPane()
        settings.units != previous.units -> reshowBallisticUnits?.invoke()
        settings.useUdlr != previous.useUdlr -> refreshBallistics?.invoke()
        settings.showBulletPath != previous.showBulletPath || settings.showEffectiveRange != previous.showEffectiveRange ->
            refreshMapOverlays()
        settings.voiceEnabled != previous.voiceEnabled -> if (settings.voiceEnabled) startVoice() else stopVoice()
    }
}

/**
 * Draws the map overlays the settings switch on and clears the others: the bullet path of each OP
 * target from the reference, and the active profile's effective range around the reference.
 */
internal fun BelsaRenPlugin.refreshMapOverlays() {
    val map = mapView ?: return
    // Both overlays are created once and reused. Later calls show or clear the same object.
    val paths = bulletPathOverlay ?: BulletPathOverlay(map, textContext()).also { bulletPathOverlay = it }
    if (pluginSettings.showBulletPath) paths.show(opTargetBulletPaths()) else paths.clear()
    val range = effectiveRangeOverlay ?: EffectiveRangeOverlay(map, textContext()).also { effectiveRangeOverlay = it }
    val center = referencePoint()
    val radius = effectiveRangeMeters()
    // The effective range is drawn only with the switch on, a known reference and a numeric range;
    // in every other case it is cleared.
    if (pluginSettings.showEffectiveRange && center != null && radius != null) range.show(center, radius) else range.clear()
}

/** Takes the overlays off the map at stop. */
internal fun BelsaRenPlugin.clearMapOverlays() {
    bulletPathOverlay?.clear()
    // Set to null so the next refresh creates new overlays.
    bulletPathOverlay = null
    effectiveRangeOverlay?.clear()
    effectiveRangeOverlay = null
}

/** The active profile's effective range (etEffectiveRange) in metres; null without an active profile or a number. */
private fun BelsaRenPlugin.effectiveRangeMeters(): Double? {
    val prefs = sharedPrefs() ?: return null
    if (!hasActiveRifleProfile) return null
    // A blank or non-numeric effective range gives null, so no circle is drawn.
    return PolaLiczbowe.parseDecimal(ProfileRepository(PrefsSettingsStorage(prefs)).read(selectedProfileName()).effectiveRange)
}
