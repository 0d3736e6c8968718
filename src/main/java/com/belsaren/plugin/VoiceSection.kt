package com.belsaren.plugin

import com.belsaren.plugin.voice.VoiceCommand
import com.belsaren.plugin.voice.VoiceListener
import com.belsaren.plugin.voice.VoiceState
import java.io.File

/**
 * Starts the voice commands (the settings' voice switch, or the plug-in's start with it on): a
 * [VoiceListener] over the default model directory, started in the background since its start
 * loads the model.
 */
internal fun BelsaRenPlugin.startVoice() {
    // A second start while a listener exists is ignored, so only one model is ever loading or
    // loaded.
    if (voiceListener != null) return
    val listener = buildVoiceListener(VoiceListener.defaultModelDirectory())
    // Stored before the background load so that a stopVoice during loading clears it and the
    // identity check below notices.
    voiceListener = listener
    launchInBackground {
        startVoiceListener(listener)
        // Switched off while the model loaded: the stop found nothing to release yet.
        if (voiceListener !== listener) listener.dispose()
    }
}

/** Stops the voice commands and lets go of the model (switched off, or at stop). */
internal fun BelsaRenPlugin.stopVoice() {
    val listener = voiceListener ?: return
    // Cleared before dispose so the background start, still loading, sees it was switched off.
    voiceListener = null
    listener.dispose()
}

/**
 * The voice listener as the plug-in builds it: its commands move the open fire dialog. The WATCH
 * tab reads its state when it is drawn.
 */
internal fun BelsaRenPlugin.buildVoiceListener(modelDirectory: File): VoiceListener =
    VoiceListener(modelDirectory, ::onVoiceCommand) {}

/** The voice commands' state for the settings' WATCH tab. */
internal fun BelsaRenPlugin.voiceStatus(): String {
    // Without a text context the WATCH tab gets an empty string.
    val context = textContext() ?: return ""
    // No listener reads as OFF.
    val word = when (voiceListener?.state ?: VoiceState.OFF) {
        VoiceState.OFF -> R.string.bc_voice_state_off
        VoiceState.LOADING -> R.string.bc_voice_state_loading
        VoiceState.LISTENING -> R.string.bc_voice_state_listening
        VoiceState.NO_MODEL -> R.string.bc_voice_state_no_model
        VoiceState.UNAVAILABLE -> R.string.bc_voice_state_unavailable
    }
    return context.getString(R.string.bc_voice_state_format, context.getString(word))
}

/** A recognized phrase (on the main thread) moves the open fire dialog. */
private fun BelsaRenPlugin.onVoiceCommand(command: VoiceCommand) {
    // Phrases heard with no fire dialog open are ignored.
    val dialog = openFireDialog ?: return
    when (command) {
        VoiceCommand.NEXT -> dialog.next()
        VoiceCommand.PREVIOUS -> dialog.previous()
        VoiceCommand.REPEAT -> dialog.repeat()
    }
}
