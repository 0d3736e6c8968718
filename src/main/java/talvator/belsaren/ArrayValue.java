/*
 * Wraps a raw byte array as the Monkey C value of type code 20. getValue hands out a boxed copy,
 * and serialize writes the whole array in one piece.
 */
package talvator.belsaren;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** A Monkey C byte array: the type, a four-byte count and the bytes. */
public class ArrayValue extends MonkeyCValue<List<Byte>> {
    private final byte[] values;

    public ArrayValue(byte[] values) {
        super((byte) 20);
        this.values = values;
    }

    @Override
    public List<Byte> getValue() {
        // Builds a new list sized to the array, so changes to the returned list leave the held
        // bytes alone.
        List<Byte> list = new ArrayList<Byte>(values.length);
        for (byte value : values) {
            list.add(value);
        }
        return list;
    }

    @Override
    public byte[] serialize() {
        // The buffer is five header bytes plus the data. For {7, 8} it is 20, 0, 0, 0, 2, 7, 8:
        // seven bytes in all.
        return ByteBuffer.allocate(5 + values.length).put(getType()).putInt(values.length).put(values).array();
    }
}
