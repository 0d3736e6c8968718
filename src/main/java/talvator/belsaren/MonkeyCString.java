package talvator.belsaren;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A Monkey C string. It travels as its text: the type, a two-byte length and the UTF-8 bytes
 * (no string table is written, so it has no id in one).
 */
public class MonkeyCString extends MonkeyCValue<String> {
    private static final int NO_STRING_ID = -1;

    private String string;

    public MonkeyCString(String string) {
        super((byte) 3);
        this.string = string;
    }

    /** Id of this string in a string table; -1, as strings here carry their text. */
    public int getStringId() {
        return NO_STRING_ID;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public String getValue() {
        return string;
    }

    @Override
    public byte[] serialize() {
        byte[] text = string.getBytes(StandardCharsets.UTF_8);
        // Three header bytes: the type and an unsigned two-byte length counting UTF-8 bytes, not
        // characters. Example: "é" is 2 bytes, so 5 bytes in all.
        return ByteBuffer.allocate(3 + text.length).put(getType()).putShort((short) text.length).put(text).array();
    }
}
