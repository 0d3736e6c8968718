package talvator.belsaren;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A Monkey C value and its type code: 0 null, 1 int, 14 long, 2 float, 15 double, 3 string,
 * 9 boolean, 19 char, 5 array, 11 dictionary, 20 byte array. Serialized as the type byte and the
 * value, big-endian. Containers write only their type and count; their children follow them
 * breadth-first (MonkeyCObjectList.toBytes).
 */
public abstract class MonkeyCValue<T> {
    private final byte type;

    public MonkeyCValue(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public abstract T getValue();

    /** Bytes this value takes when serialized (containers add their children). */
    public int getSerializedSize() {
        return serialize().length;
    }

    public abstract byte[] serialize();

    /**
     * The Monkey C value of a Java value; lists and maps hand includeCount on to their children.
     *
     * @throws IllegalArgumentException for a value with no Monkey C type
     */
    public static MonkeyCValue<?> fromObject(Object object, boolean includeCount) {
        // Null is handled first because the final throw calls getClass on the object.
        if (object == null) return new Scalar<>((byte) 0, null);
        if (object instanceof Integer) return new Scalar<>((byte) 1, object);
        if (object instanceof Long) return new Scalar<>((byte) 14, object);
        if (object instanceof Float) return new Scalar<>((byte) 2, object);
        if (object instanceof Double) return new Scalar<>((byte) 15, object);
        if (object instanceof Boolean) return new Scalar<>((byte) 9, object);
        if (object instanceof Character) return new Scalar<>((byte) 19, object);
        if (object instanceof String) return new MonkeyCString((String) object);
        // byte[] becomes a byte array (20). Other Java arrays match nothing and end in the
        // exception.
        if (object instanceof byte[]) return new ArrayValue((byte[]) object);
        if (object instanceof List) return new MonkeyCArray((List<?>) object, includeCount);
        if (object instanceof Map) return new MapValue((Map<?, ?>) object, includeCount);
        throw new IllegalArgumentException("No Monkey C type for " + object.getClass().getName());
    }

    /** The value at the start of the bytes (a container without its children); null if they hold none. */
    public static MonkeyCValue<?> fromBytes(byte[] bytes) {
        try {
            // The body starts after the type byte. Empty input throws here and gives null.
            ByteBuffer body = ByteBuffer.wrap(bytes, 1, bytes.length - 1);
            switch (bytes[0]) {
                case 0: return new Scalar<>((byte) 0, null);
                case 1: return new Scalar<>((byte) 1, body.getInt());
                case 14: return new Scalar<>((byte) 14, body.getLong());
                case 2: return new Scalar<>((byte) 2, body.getFloat());
                case 15: return new Scalar<>((byte) 15, body.getDouble());
                // Any nonzero byte reads as true; serialize writes 1.
                case 9: return new Scalar<>((byte) 9, body.get() != 0);
                // Chars travel in four bytes; the cast keeps the low 16 bits.
                case 19: return new Scalar<>((byte) 19, (char) body.getInt());
                case 3: {
                    // The length is unsigned: & 0xFFFF reads 0xFFFF as 65535, not -1.
                    byte[] text = new byte[body.getShort() & 0xFFFF];
                    body.get(text);
                    return new MonkeyCString(new String(text, StandardCharsets.UTF_8));
                }
                case 20: {
                    // A negative count, or fewer bytes than the count, throws and gives null.
                    byte[] values = new byte[body.getInt()];
                    body.get(values);
                    return new ArrayValue(values);
                }
                // Containers read only their header here; their children come later.
                case 5: return new MonkeyCArray(bytes);
                case 11: return new MapValue(bytes);
                default: return null;
            }
        } catch (RuntimeException | UnsupportedEncodingException e) {
            // Short or malformed input gives null rather than an exception.
            return null;
        }
    }

    /** A value that is not a string or a container. */
    private static final class Scalar<T> extends MonkeyCValue<T> {
        private final T value;

        Scalar(byte type, T value) {
            super(type);
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public byte[] serialize() {
            switch (getType()) {
                // The type byte plus the value: 5 bytes for int, float and char, 9 for long and
                // double.
                case 1: return ByteBuffer.allocate(5).put(getType()).putInt((Integer) value).array();
                case 14: return ByteBuffer.allocate(9).put(getType()).putLong((Long) value).array();
                case 2: return ByteBuffer.allocate(5).put(getType()).putFloat((Float) value).array();
                case 15: return ByteBuffer.allocate(9).put(getType()).putDouble((Double) value).array();
                case 9: return new byte[] {getType(), (byte) ((Boolean) value ? 1 : 0)};
                case 19: return ByteBuffer.allocate(5).put(getType()).putInt((Character) value).array();
                // Null (type 0) is the type byte alone.
                default: return new byte[] {getType()};
            }
        }
    }
}
