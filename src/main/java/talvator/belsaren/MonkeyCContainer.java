package talvator.belsaren;

import java.util.List;

/** A Monkey C value holding others: its children are serialized after it, breadth-first. */
public interface MonkeyCContainer {
    /** Number of elements read with the container's header (entries for a dictionary). */
    int getCount();

    /** The children in the order they are serialized. */
    List<MonkeyCValue<?>> getChildren();
}
