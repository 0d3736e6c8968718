package com.belsaren.plugin.target;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Plan of what the map focuses on when the tab is switched.
 * Pure function, kept apart from Android dependencies.
 */
public final class TabMapFocusPlan {
    /**
     * Stateless singleton; every decision depends only on the arguments, so one shared instance is
     * enough.
     */
    @aqp
    public static final TabMapFocusPlan INSTANCE = new TabMapFocusPlan();

    private TabMapFocusPlan() {}

    /** What exactly to do with the map when a given tab is selected. */
    public enum Action {
        /** Camera on the self marker without changing the zoom. */
        SELF_PRESERVE_ZOOM,
        /** Camera on the self marker with zoom 15. */
        SELF_ZOOM_15,
        /** Camera on the OP without touching the zoom. */
        OP_PRESERVE_ZOOM,
        /** Bbox OP+targets. */
        FIT_OP_AND_TARGETS,
        /** Position unknown: the camera is not moved. */
        SHOW_SELF_UNKNOWN,
        /** Nothing to show on the map. */
        NONE;

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

        @aqp
        public static EnumEntries<Action> getEntries() {
            return ENTRIES;
        }
    }

    /**
     * Chooses the action for the Op tab.
     *
     * @param hasSelf         whether the own (self) position is known
     * @param hasOp           whether the OP point is set
     * @param targetCountVis  how many targets will be in the bbox
     */
    @aqp
    public final Action forOp(boolean hasSelf, boolean hasOp, int targetCountVis) {
        // Order matters: targets are checked before the OP alone. With hasOp true and 3 visible
        // targets the bbox wins, and with 0 targets it falls to OP_PRESERVE_ZOOM.
        if (hasOp && targetCountVis > 0) return Action.FIT_OP_AND_TARGETS;
        if (hasOp)                       return Action.OP_PRESERVE_ZOOM;
        // The self position is used only when no OP is set, so a known OP always takes priority
        // over hasSelf.
        if (hasSelf)                     return Action.SELF_ZOOM_15;
        // A negative targetCountVis counts as no targets, because only values above zero reach the
        // bbox branch.
        return Action.SHOW_SELF_UNKNOWN;
    }

    /**
     * Chooses the action for all other tabs.
     */
    @aqp
    public final Action forTargets(boolean hasSelf) {
        // Tabs other than Op never look at the OP or targets, only at whether a self position
        // exists.
        return hasSelf ? Action.SELF_PRESERVE_ZOOM : Action.SHOW_SELF_UNKNOWN;
    }
}
