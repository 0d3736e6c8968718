package com.belsaren.plugin.garmin;

import kotlin.ranges.RangesKt;

/**
 * Clamped + wrapping selection cursor over an indexed list.
 */
public final class WatchTargetCursor {
    /**
     * The stored index may go stale when the list shrinks. Every read clamps it against the count
     * passed in.
     */
    private int index = 0;

    public WatchTargetCursor() {
    }

    /** The clamped current index; `0` for an empty list (and pins the stored index there). */
    public final int current(int count) {
        // An empty or negative count resets the index to 0, so a later non-empty list starts from
        // the first entry.
        if (count <= 0) {
            index = 0;
            return 0;
        }
        // A shrunken list pulls the index to the last entry. For example, index 7 with count 5
        // gives 4.
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    /**
     * Moves to the given index clamped into the list and returns it, or `0` if the list is
     * empty.
     */
    public final int moveTo(int index, int count) {
        if (count <= 0) {
            this.index = 0;
            return 0;
        }
        // Out-of-range requests are clamped, not wrapped. moveTo(9, 5) gives 4 and moveTo(-2, 5)
        // gives 0.
        return this.index = (RangesKt.coerceIn(index, 0, count - 1));
    }

    /** Advances the selection, wrapping to the first entry after the last one. */
    public final int next(int count) {
        if (count <= 0) {
            index = 0;
            return 0;
        }
        // The index is clamped before stepping, so a stale index cannot skip past the end. With
        // count 5, index 4 becomes 0.
        return index = ((current(count) + 1) % count);
    }

    /** Steps the selection back, wrapping to the last entry before the first one. */
    public final int previous(int count) {
        if (count <= 0) {
            index = 0;
            return 0;
        }
        // Adding count keeps the dividend non-negative before the modulo. With count 5, index 0
        // becomes 4.
        return index = ((current(count) - 1 + count) % count);
    }
}
