package org.vosk;

import com.sun.jna.PointerType;

/**
 * Inverse text normalization processor (converts spoken-form text
 * into written form).
 */
public class TextProcessor extends PointerType implements AutoCloseable
{
    /**
     * Leaves the JNA pointer null. itn and close on such an instance pass a null handle to the
     * native library.
     */
    public TextProcessor()
    {
    }

    public TextProcessor(String tagger, String verbalizer) {
        // The native handle is owned by this object from here until close.
        super(LibVosk.vosk_text_processor_new(tagger, verbalizer));
    }

    /** Frees inner native processor structure */
    @Override
    public void close() {
        // Call close once. The handle is freed but not cleared, so any later itn or close call
        // reuses a released pointer.
        LibVosk.vosk_text_processor_free(getPointer());
    }

    /** Inverse text normalize text */
    public String itn(String text) {
        // The result is returned as a Java String. The input goes through unchanged, with no null
        // check here.
        return LibVosk.vosk_text_processor_itn(getPointer(), text);
    }
}
