/*
 * Holds the tutorial as one fixed, ordered list of 20 steps, each tying a TutorialTab to the view
 * id the step anchors on and to the string resources for its title and text. The list is built
 * once when the class is initialized and is handed out through the singleton INSTANCE's getAll, so
 * every caller gets the same list object. Steps are grouped by tab in the same order as the
 * TutorialTab constants: Rifle 4, Conditions 3, Op 4, Targets 4, Tables 2, Tools 3. Position in
 * the list is the order in which the steps run.
 */
package com.belsaren.plugin.tutorial;

import atak.core.aqp;

import com.belsaren.plugin.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The full static list of the tutorial steps. Each step is
 * {@code (tab, anchorViewId, titleRes, textRes)}.
 *
 * The texts come from the {@code R.string.bc_tut_*} resources.
 */
public final class TutorialSteps {
    /**
     * The only instance, because the constructor is private; callers reach the steps as
     * TutorialSteps.INSTANCE.getAll().
     */
    @aqp
    public static final TutorialSteps INSTANCE = new TutorialSteps();

    /**
     * Private so that no second instance can be made.
     */
    private TutorialSteps() {}

    /**
     * Static, so it is built once on class load; adding, removing or moving an entry changes both
     * the step count and every later step's position, and each group's size is noted in its header
     * comment.
     */
    @aqp
    private static final List<TutorialStep> ALL = CollectionsKt.listOf(
        // ─── Rifle (4 steps) ──────────────────────────────────────────
        new TutorialStep(TutorialTab.RIFLE,      R.id.spinnerRifleProfile,
            R.string.bc_tut_rifle_profile_title, R.string.bc_tut_rifle_profile_text),
        new TutorialStep(TutorialTab.RIFLE,      R.id.etZeroDistance,
            R.string.bc_tut_rifle_zero_title,    R.string.bc_tut_rifle_zero_text),
        new TutorialStep(TutorialTab.RIFLE,      R.id.etMuzzleVelocity,
            R.string.bc_tut_rifle_bullet_title,  R.string.bc_tut_rifle_bullet_text),
        new TutorialStep(TutorialTab.RIFLE,      R.id.btnTruing,
            R.string.bc_tut_rifle_truing_title,  R.string.bc_tut_rifle_truing_text),

        // ─── Conditions (3 steps) ──────────────────────────────────────
        new TutorialStep(TutorialTab.CONDITIONS, R.id.btnKestrelConnect,
            R.string.bc_tut_cond_kestrel_title,  R.string.bc_tut_cond_kestrel_text),
        new TutorialStep(TutorialTab.CONDITIONS, R.id.etTemperature,
            R.string.bc_tut_cond_manual_title,   R.string.bc_tut_cond_manual_text),
        new TutorialStep(TutorialTab.CONDITIONS, R.id.etWindSpeed,
            R.string.bc_tut_cond_wind_title,     R.string.bc_tut_cond_wind_text),

        // ─── Op (4 steps) ──────────────────────────────────────────────
        new TutorialStep(TutorialTab.OP,         R.id.rgOpReferenceMode,
            R.string.bc_tut_op_reference_title,  R.string.bc_tut_op_reference_text),
        new TutorialStep(TutorialTab.OP,         R.id.btnPlaceOp,
            R.string.bc_tut_op_place_title,      R.string.bc_tut_op_place_text),
        new TutorialStep(TutorialTab.OP,         R.id.opTargetsContainer,
            R.string.bc_tut_op_targets_title,   R.string.bc_tut_op_targets_text),
        new TutorialStep(TutorialTab.OP,         R.id.btnRangeCard,
            R.string.bc_tut_op_card_title,      R.string.bc_tut_op_card_text),

        // ─── Targets (4 steps) ─────────────────────────────────────────
        new TutorialStep(TutorialTab.TARGETS,    R.id.etDistance,
            R.string.bc_tut_target_distance_title, R.string.bc_tut_target_distance_text),
        new TutorialStep(TutorialTab.TARGETS,    R.id.btnManualTarget,
            R.string.bc_tut_target_edit_title,     R.string.bc_tut_target_edit_text),
        new TutorialStep(TutorialTab.TARGETS,    R.id.tvTargetElevationValue,
            R.string.bc_tut_target_solution_title, R.string.bc_tut_target_solution_text),
        new TutorialStep(TutorialTab.TARGETS,    R.id.btnWez,
            R.string.bc_tut_tools_wez_title,       R.string.bc_tut_tools_wez_text),

        // ─── Tables (2 steps) ──────────────────────────────────────────
        new TutorialStep(TutorialTab.TABLES,     R.id.tablesContainer,
            R.string.bc_tut_tables_grid_title,   R.string.bc_tut_tables_grid_text),
        new TutorialStep(TutorialTab.TABLES,     R.id.btnExportTablesCsv,
            R.string.bc_tut_tables_export_title, R.string.bc_tut_tables_export_text),

        // ─── Tools (3 steps) ───────────────────────────────────────────
        new TutorialStep(TutorialTab.TOOLS,      R.id.tvBarricadeHeader,
            R.string.bc_tut_tools_barricade_title, R.string.bc_tut_tools_barricade_text),
        new TutorialStep(TutorialTab.TOOLS,      R.id.tvSpeedDropHeader,
            R.string.bc_tut_tools_speeddrop_title, R.string.bc_tut_tools_speeddrop_text),
        new TutorialStep(TutorialTab.TOOLS,      R.id.btnToolsHelp,
            R.string.bc_tut_tools_help_title,     R.string.bc_tut_tools_help_text)
    );

    /**
     * Gives the shared step list that every caller reads.
     */
    @aqp
    public final List<TutorialStep> getAll() {
        // Returns the static field itself rather than a copy, so every call yields the same object
        // in the same order.
        return ALL;
    }
}
