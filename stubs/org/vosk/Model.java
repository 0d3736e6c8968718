// Stand-in for vosk-android's Model: a model directory that holds the acoustic model (am/) and the
// decoding graph (graph/), the parts VoiceListener checks for. No model is loaded: the recognizer
// stand-in has no engine to hand it to.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path, "am").isDirectory() || !new File(path, "graph").isDirectory()) {
            throw new IOException("Failed to create a model");
        }
    }

    @Override
    public void close() {
    }
}
