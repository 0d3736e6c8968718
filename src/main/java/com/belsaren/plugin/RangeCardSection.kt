package com.belsaren.plugin

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import com.belsaren.plugin.document.DocumentGateway
import com.belsaren.plugin.document.PendingDocumentExport
import com.belsaren.plugin.rangecard.RangeCardBackground
import com.belsaren.plugin.rangecard.RangeCardBuilder
import com.belsaren.plugin.rangecard.RangeCardExporter
import com.belsaren.plugin.rangecard.RangeCardFormat
import com.belsaren.plugin.rangecard.RangeCardOverlay
import com.belsaren.plugin.rangecard.RangeCardSettings
import com.belsaren.plugin.rangecard.ui.RangeCardDialog

/**
 * The range card as last applied (`PREF_RANGE_CARD_*`); the background and the export format are
 * not kept.
 */
internal var BelsaRenPlugin.rangeCardSettings: RangeCardSettings
    get() {
        val prefs = sharedPrefs()
        // Background and format are never stored, so every read returns white and PDF. The other
        // fields fall back to 5 arcs, 100 m spacing and azimuth 0 when unset or when there are no
        // preferences.
        return RangeCardSettings(
            arcCount = prefs?.getInt(BelsaRenPluginKt.PREF_RANGE_CARD_ARC_COUNT, DEFAULT_ARC_COUNT) ?: DEFAULT_ARC_COUNT,
            arcSpacingMeters = prefs?.getInt(BelsaRenPluginKt.PREF_RANGE_CARD_SPACING, DEFAULT_ARC_SPACING_METERS)
                ?: DEFAULT_ARC_SPACING_METERS,
            axisAzimuthDegrees = prefs?.getInt(BelsaRenPluginKt.PREF_RANGE_CARD_AZIMUTH, 0) ?: 0,
            background = RangeCardBackground.WHITE,
            format = RangeCardFormat.PDF,
        )
    }
    set(settings) {
        // Only the three stored fields are written, so a chosen background or format is not kept.
        sharedPrefs()?.edit()
            ?.putInt(BelsaRenPluginKt.PREF_RANGE_CARD_ARC_COUNT, settings.arcCount)
            ?.putInt(BelsaRenPluginKt.PREF_RANGE_CARD_SPACING, settings.arcSpacingMeters)
            ?.putInt(BelsaRenPluginKt.PREF_RANGE_CARD_AZIMUTH, settings.axisAzimuthDegrees)
            ?.apply()
    }

/**
 * False when there are no preferences.
 */
private val BelsaRenPlugin.rangeCardVisible: Boolean
    get() = sharedPrefs()?.getBoolean(BelsaRenPluginKt.PREF_RANGE_CARD_VISIBLE, false) ?: false

/** Binds the range card's button (its dialog) and the check box that shows it on the map. */
internal fun BelsaRenPlugin.bindRangeCardSection(root: View) {
    val visible = root.findViewById<CheckBox>(R.id.cbRangeCardVisible)
    visible.isChecked = rangeCardVisible
    visible.setOnClickListener(RangeCardVisibilityListener(visible, this))
    root.findViewById<View>(R.id.btnRangeCard).setOnClickListener { showRangeCardDialog(visible) }
}

private fun BelsaRenPlugin.showRangeCardDialog(visible: CheckBox) {
    val activity = mapView?.context as? Activity ?: return
    val text = textContext() ?: return
    RangeCardDialog(
        activity, text, rangeCardSettings, observationSector?.axisAzimuthDegrees,
        onApply = { settings ->
            rangeCardSettings = settings
            visible.isChecked = true
            showRangeCardOverlay(settings)
        },
        onExport = ::exportRangeCard,
    ).show()
}

/** Draws the card around the OP and keeps it shown for the next start. */
internal fun BelsaRenPlugin.showRangeCardOverlay(settings: RangeCardSettings) {
    // The shown flag is stored whether or not the draw succeeds.
    sharedPrefs()?.edit()?.putBoolean(BelsaRenPluginKt.PREF_RANGE_CARD_VISIBLE, true)?.apply()
    opToast(if (drawRangeCard(settings)) R.string.bc_rc_toast_shown else R.string.bc_toast_op_missing)
}

internal fun BelsaRenPlugin.clearRangeCardOverlay() {
    sharedPrefs()?.edit()?.putBoolean(BelsaRenPluginKt.PREF_RANGE_CARD_VISIBLE, false)?.apply()
    mapView?.let { RangeCardOverlay(it).clear() }
    opToast(R.string.bc_rc_toast_cleared)
}

/** Draws the card again at start when it was shown. */
internal fun BelsaRenPlugin.restoreRangeCardOverlay() {
    // A failed draw at start shows no message.
    if (rangeCardVisible) drawRangeCard(rangeCardSettings)
}

/** Draws the shown card again around the moved OP; takes it off the map when the OP is gone. */
internal fun BelsaRenPlugin.followOpWithRangeCard() {
    // Execution goes past this line only when a shown card can no longer be drawn.
    if (!rangeCardVisible || drawRangeCard(rangeCardSettings)) return
    // The box is unticked first. clearRangeCardOverlay then stores the hidden flag, takes the
    // overlay off and shows its toast.
    opSection?.findViewById<CheckBox>(R.id.cbRangeCardVisible)?.isChecked = false
    clearRangeCardOverlay()
}

/** False while there is no map or no OP to draw around. */
private fun BelsaRenPlugin.drawRangeCard(settings: RangeCardSettings): Boolean {
    val map = mapView ?: return false
    val op = opPoint() ?: return false
    RangeCardOverlay(map, textContext()).show(op, settings)
    return true
}

/**
 * Builds the card of the OP, its targets and the map's markers, renders it in the background and
 * asks the host where to save it.
 */
private fun BelsaRenPlugin.exportRangeCard(settings: RangeCardSettings) {
    // The model is built on the calling thread; only the rendering runs in the background.
    val model = RangeCardBuilder.build(settings, PluginRangeCardDataSource(opPoint(), this))
    runInBackground {
        // A render failure becomes a toast with its message, or with the exception's class name
        // when it has none.
        val rendered = runCatching { RangeCardExporter.export(model, settings.format) }
        // The toasts and the save request are issued through runOnMainThread.
        runOnMainThread {
            rendered.onSuccess { result ->
                if (result.reducedDpi) opToast(R.string.bc_rc_toast_reduced_dpi)
                val fileName = DocumentGateway().fileName(RANGE_CARD_FILE_NAME, result.extension)
                exportDocument(PendingDocumentExport(fileName, result.bytes, R.string.bc_rc_toast_saved), result.mimeType)
            }.onFailure { opToast(R.string.bc_rc_toast_export_failed, it.message ?: it.javaClass.simpleName) }
        }
    }
}

private const val DEFAULT_ARC_COUNT = 5
private const val DEFAULT_ARC_SPACING_METERS = 100

/** File name of an exported card, before its time stamp. */
private const val RANGE_CARD_FILE_NAME = "belsaren_range_card"
