package com.belsaren.plugin.voice

import android.util.Log
import java.io.File
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Nasłuch komend głosowych przez Vosk z gramatyką ograniczoną do [VoiceGrammar].
 *
 * Rozpoznana komenda trafia do [onCommand], każda zmiana stanu do [onState].
 */
class VoiceListener(
    /** Katalog z modelem Voska; musi zawierać podkatalogi "am" i "graph". */
    private val modelDirectory: File,
    private val onCommand: (VoiceCommand) -> Unit,
    private val onState: (VoiceState) -> Unit,
) {

    companion object {
        private const val TAG = "BelsaRen/Voice"

        /** Częstotliwość próbkowania dźwięku dla Voska: 16 kHz. */
        const val SAMPLE_RATE = 16_000f

        fun defaultModelDirectory(): File = File("/sdcard/atak/tools/belsaren/vosk-model-pl")
    }

    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var speechService: SpeechService? = null

    /**
     * Written from recognizer callbacks as well as from start, stop and dispose, so readers always
     * see the latest value.
     */
    @Volatile
    var state: VoiceState = VoiceState.OFF
        /**
         * Every assignment fires onState, even if the value is unchanged.
         */
        private set(value) {
            field = value
            onState(value)
        }

    /**
     * Full and final results are matched. Partial results are ignored, so half a phrase never
     * fires a command.
     */
    private val listener = object : RecognitionListener {
        override fun onResult(hypothesis: String?) = handle(hypothesis)
        override fun onFinalResult(hypothesis: String?) = handle(hypothesis)
        override fun onPartialResult(hypothesis: String?) = Unit

        override fun onError(exception: Exception?) {
            Log.w(TAG, "blad rozpoznawania", exception)
            // The service is released, so isRunning is false and a later start listens again.
            releaseService()
            state = VoiceState.UNAVAILABLE
        }

        // A timeout leaves the state unchanged.
        override fun onTimeout() = Unit
    }

    private fun handle(hypothesis: String?) {
        val text = extractText(hypothesis) ?: return
        VoiceGrammar.commandFor(text)?.let(onCommand)
    }

    /** Wyciąga pole "text" z odpowiedzi JSON decodera; pusty tekst daje null. */
    private fun extractText(hypothesis: String?): String? {
        if (hypothesis.isNullOrBlank()) return null
        return try {
            // optString gives an empty string when "text" is missing, and takeIf turns that into
            // null.
            JSONObject(hypothesis).optString("text").takeIf { it.isNotBlank() }
        } catch (t: Throwable) {
            Log.w(TAG, "nieczytelna odpowiedz dekodera", t)
            null
        }
    }

    /**
     * Only the directory layout is checked here. A model that fails to load is caught in start.
     */
    fun hasModel(): Boolean =
        modelDirectory.isDirectory &&
            File(modelDirectory, "am").isDirectory &&
            File(modelDirectory, "graph").isDirectory

    val isRunning: Boolean get() = speechService != null

    /**
     * Uruchamia nasłuch. Zwraca true, gdy nasłuch działa; false, gdy brakuje
     * modelu albo nie udało się go uruchomić.
     */
    fun start(): Boolean {
        // Calling again while running keeps the existing service and does not touch the state.
        if (isRunning) return true
        if (!hasModel()) {
            state = VoiceState.NO_MODEL
            return false
        }
        state = VoiceState.LOADING
        return try {
            // The model survives stop and is reused by the next start. Only dispose closes it.
            val loaded = model ?: Model(modelDirectory.absolutePath).also { model = it }
            val recognizer = Recognizer(loaded, SAMPLE_RATE, VoiceGrammar.asJson()).also { this.recognizer = it }
            SpeechService(recognizer, SAMPLE_RATE).also { service ->
                service.startListening(listener)
                // The service is stored only after startListening returns, so a throw leaves
                // isRunning false.
                speechService = service
            }
            state = VoiceState.LISTENING
            true
        } catch (t: Throwable) {
            Log.w(TAG, "nie udalo sie uruchomic nasluchu", t)
            // This leaves speechService null, so a later start can retry from scratch.
            releaseService()
            state = VoiceState.UNAVAILABLE
            false
        }
    }

    /** Zatrzymuje nasłuch, model zostaje załadowany. */
    fun stop() {
        releaseService()
        state = VoiceState.OFF
    }

    private fun releaseService() {
        speechService?.let {
            try {
                it.stop()
                it.shutdown()
            } catch (t: Throwable) {
                Log.w(TAG, "blad przy zamykaniu nasluchu", t)
            }
        }
        // The reference is cleared even if stopping threw, so isRunning becomes false either way.
        speechService = null
        // Each start makes its own recognizer, so the stopped one is closed here.
        recognizer?.close()
        recognizer = null
    }

    /** Zatrzymuje nasłuch i zwalnia model. */
    fun dispose() {
        releaseService()
        // The service is released first, so the decoder has stopped using the model before it is
        // closed.
        model?.close()
        model = null
        state = VoiceState.OFF
    }
}
