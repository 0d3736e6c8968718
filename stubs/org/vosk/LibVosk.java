// Stand-in for vosk-android's LibVosk: only the three text-processor functions that
// org.vosk.TextProcessor calls, bound with JNA to the native library "vosk". That library is not
// shipped here, so the class fails to load (UnsatisfiedLinkError) as on a phone without it.
package org.vosk;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class LibVosk {
    static {
        Native.register(LibVosk.class, "vosk");
    }

    public static native Pointer vosk_text_processor_new(String tagger, String verbalizer);

    public static native void vosk_text_processor_free(Pointer processor);

    public static native String vosk_text_processor_itn(Pointer processor, String input);
}
