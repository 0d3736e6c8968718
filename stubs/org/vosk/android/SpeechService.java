// Stand-in for vosk-android's SpeechService: reads the microphone with AudioRecord (mono, 16-bit,
// at the given rate) on its own thread, hands each buffer to the recognizer and its results to
// the RecognitionListener on the main looper: a result when the recognizer ends an utterance, a
// partial result otherwise, and the final result when listening stops.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    /** Audio read at a time, in seconds. */
    private static final float BUFFER_SECONDS = 0.2f;

    private final Recognizer recognizer;
    private final int bufferSize;
    private final AudioRecord recorder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Reader reader;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        bufferSize = Math.round(sampleRate * BUFFER_SECONDS);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize the recorder: the microphone may be in use");
        }
    }

    /** Starts listening; false when it already listens. */
    public boolean startListening(RecognitionListener listener) {
        if (reader != null) return false;
        reader = new Reader(listener);
        reader.start();
        return true;
    }

    /** Stops listening, after the final result; false when it did not listen. */
    public boolean stop() {
        if (reader == null) return false;
        reader.interrupt();
        try {
            reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        reader = null;
        return true;
    }

    /** Lets go of the microphone. */
    public void shutdown() {
        recorder.release();
    }

    /** Reads the microphone until interrupted, telling its listener what the recognizer makes of it. */
    private final class Reader extends Thread {
        private final RecognitionListener listener;

        Reader(RecognitionListener listener) {
            super("vosk-speech");
            this.listener = listener;
        }

        @Override
        public void run() {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                IOException error = new IOException("Failed to start recording: the microphone may be in use");
                main.post(() -> listener.onError(error));
                return;
            }
            short[] buffer = new short[bufferSize];
            // There is no timeout: the loop ends only on an interrupt or a read error, so
            // onTimeout is never called. vosk-android's timed startListening does call it.
            while (!isInterrupted()) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    IOException error = new IOException("Failed to read audio: " + read);
                    main.post(() -> listener.onError(error));
                    break;
                }
                if (recognizer.acceptWaveForm(buffer, read)) {
                    String result = recognizer.getResult();
                    main.post(() -> listener.onResult(result));
                } else {
                    String partial = recognizer.getPartialResult();
                    main.post(() -> listener.onPartialResult(partial));
                }
            }
            recorder.stop();
            String last = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(last));
        }
    }
}
