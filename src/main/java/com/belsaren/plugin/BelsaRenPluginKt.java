/*
 * Gathers the plugin's shared names and limits in one place: metadata keys and the owner value,
 * fixed marker UIDs and types, preference keys, document request keys, distances, sampling steps
 * and defaults. The one method, toBcTab, maps a TutorialTab onto the BcTab of the same name.
 * String and primitive constants declared static final here are compile-time constants, so other
 * classes inline their values and must be recompiled when one changes.
 */
package com.belsaren.plugin;

import atak.core.aqp;

import com.belsaren.plugin.tutorial.TutorialTab;

import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.SetsKt;

public final class BelsaRenPluginKt {

    /**
     * The first three metadata keys use the dotted belsaren. prefix, while the owner and OP-target
     * keys use underscores, so both styles must be matched exactly as written.
     */
    @aqp static final String META_WEZ_PERCENT = "belsaren.wez";
    @aqp static final String META_WEZ_KEY = "belsaren.wez.key";
    @aqp static final String META_SOURCE = "belsaren.source";
    @aqp static final String META_BELSAREN_OWNER = "belsaren_owner";
    @aqp static final String META_BELSAREN_OP_TARGET = "belsaren_op_target";
    /**
     * Public value stored under META_BELSAREN_OWNER so items created by this plugin can be told
     * apart.
     */
    @aqp public static final String META_BELSAREN_OWNER_VALUE = "belsaren_plugin";

    /**
     * This UID and the three after PLUGIN_UID_PREFIX all begin with that prefix.
     */
    @aqp static final String OP_MARKER_UID = "belsaren-op-marker";
    @aqp static final String PLUGIN_UID_PREFIX = "belsaren-";
    @aqp static final String OP_WIND_MARKER_UID = "belsaren-op-wind-arrow";
    @aqp static final String OP_WIND_HUD_TAG = "belsaren-op-wind-hud";
    @aqp static final String TARGET_TAB_MARKER_UID = "belsaren-target-tab-marker";
    @aqp static final String OP_MARKER_TITLE = "OP";
    @aqp static final String OP_MARKER_TYPE = "a-f-G-U-C";
    @aqp static final String TARGET_MARKER_TYPE = "a-h-G-U-C";
    @aqp static final String SOURCE_RANGEFINDER = "rangefinder";
    @aqp static final String PREFS_NAME = "belsaren_form_prefs";
    /**
     * Measured from the OP and larger than the private OP_MAX_DISTANCE_METERS of 2000 m further
     * down, so the two limits are not interchangeable.
     */
    static final double OP_TARGET_MAX_RANGE_FROM_OP_METERS = 3000.0d;
    @aqp static final String PREF_WEATHER_TEMPERATURE = "pref_weather_temperature";
    @aqp static final String PREF_WEATHER_PRESSURE = "pref_weather_pressure";
    @aqp static final String PREF_WEATHER_HUMIDITY = "pref_weather_humidity";
    @aqp static final String PREF_WEATHER_WIND_SPEED = "pref_weather_wind_speed";
    @aqp static final String PREF_WEATHER_WIND_DIR = "pref_weather_wind_dir";
    @aqp private static final String PREF_RIFLE_MUZZLE_VELOCITY = "pref_rifle_muzzle_velocity";
    @aqp private static final String PREF_RIFLE_BALLISTIC_COEFF = "pref_rifle_ballistic_coeff";
    @aqp private static final String PREF_RIFLE_BULLET_WEIGHT = "pref_rifle_bullet_weight";
    @aqp private static final String PREF_RIFLE_DRAG_MODEL = "pref_rifle_drag_model";
    @aqp private static final String PREF_RIFLE_TWIST_RATE = "pref_rifle_twist_rate";
    @aqp private static final String PREF_RIFLE_TWIST_DIR = "pref_rifle_twist_dir";
    @aqp private static final String PREF_RIFLE_SCOPE_HEIGHT = "pref_rifle_scope_height";
    @aqp private static final String PREF_RIFLE_ZERO_DISTANCE = "pref_rifle_zero_distance";
    @aqp private static final String PREF_RIFLE_EFFECTIVE_RANGE = "pref_rifle_effective_range";
    @aqp static final String PREF_CANT_ANGLE = "pref_cant_angle";
    @aqp private static final String PREF_RIFLE_PROFILE = "pref_rifle_profile";
    @aqp private static final String PREF_RIFLE_PROFILE_NAME = "pref_rifle_profile_name";
    @aqp private static final String PREF_RIFLE_PROFILES = "pref_rifle_profiles";
    @aqp private static final String PREF_RIFLE_PROFILE_DATA_PREFIX = "pref_rifle_profile_data::";
    @aqp private static final String PREF_RIFLE_RETICLE = "pref_rifle_reticle";
    @aqp static final String PREF_SHOT_DISTANCE = "pref_shot_distance";
    @aqp static final String PREF_SHOT_AZIMUTH = "pref_shot_azimuth";
    @aqp static final String PREF_OP_HEIGHT_OFFSET = "pref_op_height_offset";
    @aqp static final String PREF_OP_REFERENCE_MODE = "pref_op_reference_mode";
    @aqp static final String PREF_OP_STATE_JSON = "pref_op_state_json";
    @aqp static final String PREF_OP_TARGETS_JSON = "pref_op_targets_json";
    /**
     * Range-card keys use dotted names rather than the pref_ form of the keys above.
     */
    @aqp static final String PREF_RANGE_CARD_VISIBLE = "belsaren.rangecard.visible";
    @aqp static final String PREF_RANGE_CARD_AZIMUTH = "belsaren.rangecard.azimuth";
    @aqp static final String PREF_RANGE_CARD_SPACING = "belsaren.rangecard.spacing";
    @aqp static final String PREF_RANGE_CARD_ARC_COUNT = "belsaren.rangecard.arcCount";
    @aqp static final String SECTOR_PICK_ACTION = "com.belsaren.plugin.SECTOR_PICKED";
    /**
     * Listener keys are wrapped in double underscores, so they cannot collide with the belsaren-
     * UIDs above.
     */
    @aqp static final String POINT_LISTENER_KEY_SELF = "__self__";
    @aqp static final String POINT_LISTENER_KEY_OP = "__op__";
    static final double SELF_RECALC_DISTANCE_THRESHOLD_METERS = 5.0d;
    /**
     * Mach-number bounds held as doubles: SUBSONIC_MACH is exactly Mach 1.0 and TRANSSONIC_MACH
     * sits 0.2 above it.
     */
    static final double SUBSONIC_MACH = 1.0d;
    static final double TRANSSONIC_MACH = 1.2d;
    public static final double SECTOR_RANGE_LINES_METERS = 100.0d;
    static final double POC_CONE_EXTENT_METERS = 1500.0d;
    @aqp static final String PRIMARY_DOWNLOAD_PATH = "primary:Download";
    @aqp static final String PRIMARY_DOCUMENTS_PATH = "primary:Documents";
    @aqp static final String EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";
    static final int RETICLE_VERTICAL_PADDING_PX = 16;
    static final double OP_HEIGHT_OFFSET_DEFAULT_METERS = 0.2d;
    static final double OP_TARGET_HEIGHT_DEFAULT_AGL_METERS = 1.6d;
    static final int CANT_SEEKBAR_OFFSET = 90;
    @aqp static final String NO_SOLUTION_TEXT = "---";
    @aqp private static final String PROFILE_BOR_OD_DZIADKA = "bor_od_dziadka";
    @aqp private static final String PROFILE_308 = ".308 Win 168gr";
    @aqp private static final String PROFILE_338 = ".338 LM 250gr";
    @aqp private static final String PROFILE_CUSTOM = "Wlasny";
    @aqp static final String IMPORT_PROFILES_REQUEST_KEY = "belsaren_import_profiles_open_document";
    @aqp static final String EXPORT_CREATE_DOC_REQUEST_KEY = "belsaren_export_create_document";
    @aqp static final String IMPORT_OPEN_DOC_REQUEST_KEY = "belsaren_import_open_document";
    @aqp private static final String PROFILE_LIST_SEPARATOR = "||";
    private static final double OP_MAX_DISTANCE_METERS = 2000.0d;
    /**
     * A 10 m path step gives 100 samples per kilometre, and the 5 m danger-space step gives twice
     * as many, 200.
     */
    static final double BULLET_PATH_SAMPLE_STEP_METERS = 10.0d;
    static final double DANGER_SPACE_SAMPLE_STEP_METERS = 5.0d;
    /**
     * With a 5 m step, DANGER_SPACE_MAX_METERS of 3000 m spans at most 600 steps, and this 500 m
     * tail spans 100.
     */
    static final double DANGER_SPACE_TAIL_METERS = 500.0d;
    static final int TABLE_WEZ_CACHE_LIMIT = 120;
    /**
     * Counted in characters of the rejected line, not in bytes.
     */
    static final int CSV_REJECTED_LINE_PREVIEW_CHARS = 40;
    /**
     * View ids from the generated R class for the temperature and OP-height inputs, the two
     * numeric fields this set marks as taking a sign.
     */
    @aqp static final Set<Integer> SIGNED_NUMERIC_FIELDS = SetsKt.setOf(new Integer[]{R.id.etTemperature, R.id.etOpHeight});
    @aqp public static final float[] SECTOR_COLOR = {1.0f, 1.0f, 0.0f, 0.3f};
    static final double TRUING_FALLBACK_DISTANCE_METERS = 800.0d;
    static final double BULLET_PATH_MIN_DISTANCE_METERS = 25.0d;
    static final double DANGER_SPACE_MAX_METERS = 3000.0d;

    /**
     * Maps each TutorialTab case to the BcTab of the same name. No case returns BcTab.RETICLE, and
     * a null argument throws NullPointerException when the switch reads its ordinal.
     */
    static final BcTab toBcTab(TutorialTab tutorialTab) {
        switch (tutorialTab) {
            case OP:
                return BcTab.OP;
            case TARGETS:
                return BcTab.TARGETS;
            case TABLES:
                return BcTab.TABLES;
            case RIFLE:
                return BcTab.RIFLE;
            case CONDITIONS:
                return BcTab.CONDITIONS;
            case TOOLS:
                return BcTab.TOOLS;
            // Any TutorialTab value outside the six cases lands here and throws
            // NoWhenBranchMatchedException, the error an exhaustive Kotlin when raises. A constant
            // added to TutorialTab therefore needs its own case above.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
