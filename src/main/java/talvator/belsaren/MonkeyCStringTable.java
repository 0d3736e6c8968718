package talvator.belsaren;

import java.util.HashMap;

/** The strings of a message by their id. */
public class MonkeyCStringTable {
    /**
     * Id to text. getStrings returns this map itself for callers to fill.
     */
    private final HashMap<Integer, String> strings = new HashMap<Integer, String>();

    public HashMap<Integer, String> getStrings() {
        return strings;
    }
}
