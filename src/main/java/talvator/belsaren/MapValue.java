/*
 * Represents a Monkey C dictionary, built one of two ways. The Java-map constructor converts each
 * key and value through MonkeyCValue.fromObject. The bytes constructor keeps only the header's
 * count and leaves the map empty. getChildren flattens the entries to key, value pairs in
 * insertion order. getSerializedSize adds those children's sizes to the five header bytes, while
 * serialize writes only the header.
 */
package talvator.belsaren;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Monkey C dictionary. Its header is the type and a four-byte count of entries; the entries
 * follow as key, value, key, value.
 */
public class MapValue extends MonkeyCValue<Map<MonkeyCValue<?>, MonkeyCValue<?>>> implements MonkeyCContainer {
    /**
     * LinkedHashMap keeps insertion order, so children come out in the order the source map was
     * iterated.
     */
    private final Map<MonkeyCValue<?>, MonkeyCValue<?>> map = new LinkedHashMap<MonkeyCValue<?>, MonkeyCValue<?>>();
    private final int count;

    public MapValue(Map<?, ?> entries, boolean includeCount) {
        super((byte) 11);
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
            map.put(MonkeyCValue.fromObject(entry.getKey(), includeCount), MonkeyCValue.fromObject(entry.getValue(), includeCount));
        }
        // Set from the converted map here; the bytes constructor reads it from the header instead.
        count = map.size();
    }

    /** The dictionary's header; the list parser adds the entries. */
    public MapValue(byte[] bytes) {
        super(bytes[0]);
        // Reads the big-endian int at bytes 1 to 4. For the header 11, 0, 0, 0, 2 the count is 2
        // entries, which is four children to follow.
        count = ByteBuffer.wrap(bytes, 1, 4).getInt();
    }

    public Map<MonkeyCValue<?>, MonkeyCValue<?>> getMap() {
        return map;
    }

    @Override
    public Map<MonkeyCValue<?>, MonkeyCValue<?>> getValue() {
        return map;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public List<MonkeyCValue<?>> getChildren() {
        // Each entry adds two children, so the list is sized to twice the entry count.
        List<MonkeyCValue<?>> children = new ArrayList<MonkeyCValue<?>>(map.size() * 2);
        for (Map.Entry<MonkeyCValue<?>, MonkeyCValue<?>> entry : map.entrySet()) {
            children.add(entry.getKey());
            children.add(entry.getValue());
        }
        return children;
    }

    @Override
    public int getSerializedSize() {
        // Starts from the five header bytes. A map of one int key to one int value gives 5 + 5 + 5
        // = 15.
        int sum = 5;
        for (MonkeyCValue<?> child : getChildren()) {
            sum += child.getSerializedSize();
        }
        return sum;
    }

    @Override
    public byte[] serialize() {
        // Writes the number of entries held in the map, not the count field. Children are not
        // written here; they follow the header separately.
        return ByteBuffer.allocate(5).put(getType()).putInt(map.size()).array();
    }
}
