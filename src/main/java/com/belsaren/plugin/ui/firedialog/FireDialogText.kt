package com.belsaren.plugin.ui.firedialog

import android.content.Context
import com.belsaren.plugin.R
import com.belsaren.plugin.firedialog.FireDialogLine
import com.belsaren.plugin.firedialog.FireDialogLineKey
import com.belsaren.plugin.firedialog.MissCorrection
import com.belsaren.plugin.firedialog.Speaker
import com.belsaren.plugin.settings.AngularSettingFormat
import com.belsaren.plugin.settings.MeasurementUnit
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.UnitQuantity
import java.util.Locale
import kotlin.math.abs

/**
 * Builds the fire dialog text from localized strings.
 *
 * Angular values are kept in milliradians (MIL) and converted to the user's
 * preferred angular setting unit only here, before they are written out as
 * text.
 */
object FireDialogText {

    /** Localized text of a dialog line. */
    fun line(context: Context, line: FireDialogLine): String {
        val resId = when (line.key) {
            FireDialogLineKey.TARGET_CALL -> R.string.fd_line_target_call
            FireDialogLineKey.TARGET_ACK -> R.string.fd_line_target_ack
            FireDialogLineKey.RANGE_CALL -> R.string.fd_line_range_call
            FireDialogLineKey.RANGE_ACK -> R.string.fd_line_range_ack
            FireDialogLineKey.ELEVATION_CALL -> R.string.fd_line_elevation_call
            FireDialogLineKey.ELEVATION_ACK -> R.string.fd_line_elevation_ack
            FireDialogLineKey.WIND_CALL -> R.string.fd_line_wind_call
            FireDialogLineKey.WIND_ACK -> R.string.fd_line_wind_ack
            FireDialogLineKey.SHOOTER_READY -> R.string.fd_line_shooter_ready
            FireDialogLineKey.SPOTTER_READY -> R.string.fd_line_spotter_ready
            FireDialogLineKey.STAND_BY -> R.string.fd_line_stand_by
            FireDialogLineKey.SEND_IT -> R.string.fd_line_send_it
            FireDialogLineKey.BANG -> R.string.fd_line_bang
            FireDialogLineKey.READY -> R.string.fd_line_ready
            FireDialogLineKey.CORRECTED_HOLD -> R.string.fd_line_corrected_hold
            FireDialogLineKey.WIND_STREAM_CALL -> R.string.fd_line_wind_stream_call
            FireDialogLineKey.WIND_STREAM_VALUE -> R.string.fd_line_wind_stream_value
            FireDialogLineKey.WIND_STREAM_NOTE -> R.string.fd_line_wind_stream_note
            FireDialogLineKey.HIT -> R.string.fd_line_hit
            FireDialogLineKey.MISS_CALL -> R.string.fd_line_miss_call
            FireDialogLineKey.MISS_ACK -> R.string.fd_line_miss_ack
        }
        // With no args the string is returned as stored and is not run through formatting.
        return if (line.args.isEmpty()) {
            context.getString(resId)
        } else {
            // The args are spread in list order, so they must match the placeholder order of the
            // resource.
            context.getString(resId, *line.args.toTypedArray())
        }
    }

    /**
     * Corrected elevation and windage holds for a miss report, formatted as a
     * pair. Returns null when the report is empty or any hold value is missing.
     */
    fun correctedHold(
        context: Context,
        settings: PluginSettings,
        elevationBase: Double?,
        elevationMoa: Double?,
        windageBase: Double?,
        windageMoa: Double?,
        result: MissCorrection.Result,
    ): String? {
        // An empty report returns null before the hold values are checked, so a caller gets the
        // same null for an empty report and for a missing hold value.
        if (result.isEmpty()) return null
        // All four values are required. If any one is missing, no partial pair is built.
        if (elevationBase == null || elevationMoa == null || windageBase == null || windageMoa == null) return null
        val angular = settings.unitFor(UnitQuantity.ANGULAR_SETTING)
        // The correction is applied to the value already in the preferred angular unit, so
        // verticalSigned is added in that unit.
        val elevation = MissCorrection.corrected(
            AngularSettingFormat.valueFor(elevationBase, elevationMoa, angular),
            result.verticalSigned
        )
        val windage = MissCorrection.corrected(
            AngularSettingFormat.valueFor(windageBase, windageMoa, angular),
            result.lateralSigned
        )
        // Elevation comes first and windage second, which must match the placeholder order of
        // fd_hold_pair.
        return context.getString(
            R.string.fd_hold_pair,
            withDirection(context, elevation, R.string.fd_dir_up, R.string.fd_dir_down),
            withDirection(context, windage, R.string.fd_dir_right, R.string.fd_dir_left),
        )
    }

    /**
     * Localized correction sentence for a miss report, lateral part first,
     * then vertical. Returns null when the report is empty.
     */
    fun correctionPhrase(context: Context, result: MissCorrection.Result): String? {
        if (result.isEmpty()) return null
        val lateral = if (result.hasLateral) {
            context.getString(
                R.string.fd_correction_lateral,
                context.getString(if (result.lateralSigned >= 0) R.string.fd_dir_right else R.string.fd_dir_left),
                magnitude(result.lateralSigned),
            )
        } else null
        val vertical = if (result.hasVertical) {
            context.getString(
                if (result.verticalSigned >= 0) R.string.fd_correction_add
                else R.string.fd_correction_drop,
                magnitude(result.verticalSigned),
            )
        } else null
        // If neither part is present even though the report is not empty, this returns null
        // through the vertical branch.
        return when {
            lateral != null && vertical != null -> context.getString(R.string.fd_correction_join, lateral, vertical)
            lateral != null -> lateral
            else -> vertical
        }
    }

    /** Elevation hold with an up/down direction word. */
    fun elevation(context: Context, settings: PluginSettings, mil: Double, moa: Double): String {
        return hold(context, settings, mil, moa, R.string.fd_dir_up, R.string.fd_dir_down)
    }

    /** Windage hold with a right/left direction word. */
    fun windage(context: Context, settings: PluginSettings, mil: Double, moa: Double): String {
        return hold(context, settings, mil, moa, R.string.fd_dir_right, R.string.fd_dir_left)
    }

    /** Elevation hold from a milliradian angle, per the preferred unit. */
    fun elevationFromMil(context: Context, settings: PluginSettings, mil: Double): String {
        // The MOA form is derived from the same mil angle, so the hold gets both forms of a single
        // angle.
        return elevation(context, settings, mil, MeasurementUnit.MOA.fromModel(mil))
    }

    /** Windage hold from a milliradian angle, per the preferred unit. */
    fun windageFromMil(context: Context, settings: PluginSettings, mil: Double): String {
        return windage(context, settings, mil, MeasurementUnit.MOA.fromModel(mil))
    }

    /** Converts a value in the preferred angular setting unit to milliradians. */
    fun toMil(settings: PluginSettings, value: Double): Double {
        return settings.unitFor(UnitQuantity.ANGULAR_SETTING).toModel(value)
    }

    /** Range in the user's preferred distance unit, with that unit's decimals. */
    fun range(settings: PluginSettings, model: Double): String {
        val unit = settings.unitFor(UnitQuantity.DISTANCE)
        // Locale.US keeps '.' as the decimal separator on every device. With decimals = 1 the
        // format is "%.1f", so 812.34 gives "812.3".
        return String.format(Locale.US, "%." + unit.decimals + "f", unit.fromModel(model))
    }

    /** Range with the localized symbol of the preferred distance unit attached. */
    fun rangeWithUnit(context: Context, settings: PluginSettings, model: Double): String {
        val unit = settings.unitFor(UnitQuantity.DISTANCE)
        return context.getString(
            R.string.fd_hold,
            range(settings, model),
            context.getString(unit.symbolResId)
        )
    }

    /**
     * Target description from its label, a value rounded to a whole number
     * and the range (already containing the unit symbol).
     */
    fun targetDescription(
        context: Context,
        label: String,
        value: Double,
        rangeWithUnit: String,
    ): String {
        return context.getString(
            R.string.fd_target_description,
            label,
            String.format(Locale.US, "%.0f", value),
            rangeWithUnit,
        )
    }

    /** Localized symbol of the current angular setting unit. */
    fun angularSymbol(context: Context, settings: PluginSettings): String {
        return context.getString(settings.unitFor(UnitQuantity.ANGULAR_SETTING).symbolResId)
    }

    /** Who speaks a line, or null for narration. */
    fun speaker(context: Context, speaker: Speaker): String? = when (speaker) {
        Speaker.SHOOTER -> context.getString(R.string.fd_speaker_shooter)
        Speaker.SPOTTER -> context.getString(R.string.fd_speaker_spotter)
        // Narration has no speaker name, so callers show the line without one.
        Speaker.NARRATOR -> null
    }

    private fun hold(
        context: Context,
        settings: PluginSettings,
        mil: Double,
        moa: Double,
        plusRes: Int,
        minusRes: Int,
    ): String {
        val unit = settings.unitFor(UnitQuantity.ANGULAR_SETTING)
        val value = AngularSettingFormat.valueFor(mil, moa, unit)
        return withDirection(context, value, plusRes, minusRes)
    }

    private fun withDirection(context: Context, value: Double, plusRes: Int, minusRes: Int): String {
        // Zero takes the plus direction, so 0.0 reads as up or right with 0.0.
        val direction = context.getString(if (value >= 0) plusRes else minusRes)
        return context.getString(R.string.fd_hold, direction, magnitude(value))
    }

    private fun magnitude(value: Double): String {
        // The sign is dropped because the direction word carries it. For example, -2.34 gives
        // "2.3".
        return String.format(Locale.US, "%.1f", abs(value))
    }
}
