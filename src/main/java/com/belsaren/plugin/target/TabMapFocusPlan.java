package com.belsaren.plugin.target;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * План действий для фокусировки на карте при переключении вкладки.
 * Чистая функция — отделена от Android-зависимостей.
 */
public final class TabMapFocusPlan {
    /**
     * Stateless singleton; every decision depends only on the arguments, so one shared instance is
     * enough.
     */
    @aqp
    public static final TabMapFocusPlan INSTANCE = new TabMapFocusPlan();

    private TabMapFocusPlan() {}

    /** Что именно делать с картой при выборе конкретной вкладки. */
    public enum Action {
        /** Камера на self-marker'е без изменения зума. */
        SELF_PRESERVE_ZOOM,
        /** Камера на self-marker'е с зумом 15. */
        SELF_ZOOM_15,
        /** Камера на OP без трогания зума. */
        OP_PRESERVE_ZOOM,
        /** Bbox OP+targets. */
        FIT_OP_AND_TARGETS,
        /** Позиция неизвестна — камеру не двигаем. */
        SHOW_SELF_UNKNOWN,
        /** Нечего показывать на карте. */
        NONE;

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

        @aqp
        public static EnumEntries<Action> getEntries() {
            return ENTRIES;
        }
    }

    /**
     * Выбирает действие для вкладки Op.
     *
     * @param hasSelf         есть ли собственная позиция
     * @param hasOp           задана ли точка OP
     * @param targetCountVis  сколько целей будет в bbox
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
     * Выбирает действие для всех остальных вкладок.
     */
    @aqp
    public final Action forTargets(boolean hasSelf) {
        // Tabs other than Op never look at the OP or targets, only at whether a self position
        // exists.
        return hasSelf ? Action.SELF_PRESERVE_ZOOM : Action.SHOW_SELF_UNKNOWN;
    }
}
