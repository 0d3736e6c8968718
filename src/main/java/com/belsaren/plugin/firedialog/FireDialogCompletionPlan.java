package com.belsaren.plugin.firedialog;

import atak.core.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Decides what happens in the Fire Dialog after a successful save: advance and scroll to the
 * next line, or close.
 */
public final class FireDialogCompletionPlan {

    /** The action to take after a successful save. */
    public enum Action {
        ADVANCE_AND_SCROLL,
        CLOSE;
        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

        Action() {
        }

        @NonNull
        public static EnumEntries<Action> getEntries() {
            return ENTRIES;
        }
    }

    @NonNull
    public static final FireDialogCompletionPlan INSTANCE = new FireDialogCompletionPlan();

    private FireDialogCompletionPlan() {
    }

    /**
     * @param cursorAdvanced whether the save advanced the dialog cursor
     *
     * Returns `ADVANCE_AND_SCROLL` when the cursor advanced, otherwise `CLOSE`.
     */
    @NonNull
    public final Action afterSuccessfulSave(boolean cursorAdvanced) {
        // Only a save that moved the cursor keeps the dialog open. Any other save closes it.
        if (cursorAdvanced) {
            return Action.ADVANCE_AND_SCROLL;
        }
        return Action.CLOSE;
    }
}
