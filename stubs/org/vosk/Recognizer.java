// Stand-in for vosk-android's Recognizer. The engine is a plain stand-in: no speech model can be
// had here, so it takes the audio it is given and hears nothing in it. It never ends an utterance
// (acceptWaveForm gives false), and every result is Vosk's JSON with empty text.
package org.vosk;

public class Recognizer implements AutoCloseable {
    public Recognizer(Model model, float sampleRate, String grammar) {
    }

    /** Takes {@code length} samples of 16-bit audio; true when an utterance ended with them. */
    public boolean acceptWaveForm(short[] data, int length) {
        return false;
    }

    public String getResult() {
        return "{\"text\" : \"\"}";
    }

    public String getPartialResult() {
        return "{\"partial\" : \"\"}";
    }

    public String getFinalResult() {
        return "{\"text\" : \"\"}";
    }

    @Override
    public void close() {
    }
}
