/*
 * Suspending wrapper that calls start() on the given voice listener.
 */
package com.belsaren.plugin

import com.belsaren.plugin.voice.VoiceListener

suspend fun startVoiceListener(listener: VoiceListener) {
    listener.start()
}
