package com.belsaren.plugin.ui.journal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belsaren.plugin.R
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.ui.firedialog.FireDialogText
import java.util.Locale

/**
 * One shot of the log in detail: the target, the shooter's position, the rifle, the conditions and
 * the holds, each value in the unit the settings choose.
 */
internal class ShotLogEntryView(
    private val activity: Activity,
    private val pluginContext: Context,
    private val settings: PluginSettings,
    private val entry: ShotLogEntry,
) {
    private lateinit var root: LinearLayout

    fun show() {
        root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        val target = entry.target
        section(R.string.sl_section_target)
        field(R.string.sl_field_name, target.name)
        field(R.string.sl_field_mgrs, target.mgrs)
        field(R.string.sl_field_distance, FireDialogText.rangeWithUnit(pluginContext, settings, target.distanceMeters))
        field(R.string.sl_field_azimuth, String.format(Locale.US, "%.0f°", target.azimuthDegrees))
        field(R.string.sl_field_agl, measured(UnitQuantity.TARGET_HEIGHT, target.heightAboveGroundMeters))
        if (target.widthCm != null && target.heightCm != null) {
            field(R.string.sl_field_size, String.format(Locale.US, "%.0f × %.0f cm", target.widthCm, target.heightCm))
        }
        field(R.string.sl_field_wez, ShotLogPresentation.wez(entry.wezPercent, pluginContext.getString(R.string.sl_wez_unknown)))
        field(R.string.sl_field_result, ShotLogPresentation.symbol(entry.hit) + " " + ShotLogPresentation.result(
            entry.hit, pluginContext.getString(R.string.sl_result_hit), pluginContext.getString(R.string.sl_result_miss),
        ))

        val shooter = entry.shooter
        section(R.string.sl_section_shooter)
        field(R.string.sl_field_reference,
            pluginContext.getString(if (shooter.fromOp) R.string.sl_reference_op else R.string.sl_reference_self))
        field(R.string.sl_field_mgrs, shooter.mgrs)
        shooter.altitudeMeters?.let { field(R.string.sl_field_altitude, measured(UnitQuantity.TARGET_HEIGHT, it)) }

        val rifle = entry.rifle
        section(R.string.sl_section_rifle)
        field(R.string.sl_field_profile, rifle.profileName)
        field(R.string.sl_field_zero, measured(UnitQuantity.DISTANCE, rifle.zeroDistanceMeters))
        field(R.string.sl_field_scope, measured(UnitQuantity.SCOPE_HEIGHT, rifle.scopeHeightMm))
        field(R.string.sl_field_mv, measured(UnitQuantity.VELOCITY, rifle.muzzleVelocityMps))
        field(R.string.sl_field_weight, measured(UnitQuantity.BULLET_WEIGHT, rifle.bulletWeightGrains))
        field(R.string.sl_field_bc, String.format(Locale.US, "%.3f", rifle.ballisticCoefficient))
        field(R.string.sl_field_drag, rifle.dragModel)
        field(R.string.sl_field_twist, measured(UnitQuantity.TWIST_RATE, rifle.twistRateInches))
        field(R.string.sl_field_twist_direction, rifle.twistDirection)

        val conditions = entry.conditions
        section(R.string.sl_section_conditions)
        field(R.string.sl_field_wind, measured(UnitQuantity.WIND_SPEED, conditions.windSpeedMps) +
            String.format(Locale.US, ", %.0f°", conditions.windDirectionDegrees))
        field(R.string.sl_field_temperature, measured(UnitQuantity.TEMPERATURE, conditions.temperatureC))
        field(R.string.sl_field_pressure, measured(UnitQuantity.PRESSURE, conditions.pressureHpa))
        field(R.string.sl_field_humidity, String.format(Locale.US, "%.0f%%", conditions.humidityPercent))
        field(R.string.sl_field_latitude, String.format(Locale.US, "%.4f°", conditions.latitudeDegrees))
        val source = pluginContext.getString(when (conditions.source) {
            ShotLogEntry.Conditions.Source.KESTREL -> R.string.sl_source_kestrel
            ShotLogEntry.Conditions.Source.MANUAL -> R.string.sl_source_manual
        })
        field(R.string.sl_field_source, conditions.sampleAgeMs?.let {
            pluginContext.getString(R.string.sl_source_age, source, (it / 1000L).toInt())
        } ?: source)

        val holds = entry.holds
        section(R.string.sl_section_holds)
        field(R.string.sl_field_computed, holds(holds.computedElevationMil, holds.computedWindageMil))
        field(R.string.sl_field_correction, holds(holds.correctionElevationMil, holds.correctionWindageMil))
        field(R.string.sl_field_final, holds(holds.finalElevationMil, holds.finalWindageMil))

        AlertDialog.Builder(activity).setView(ScrollView(activity).apply { addView(root) }).createRequester(
            activity, pluginContext.getString(R.string.sl_detail_title), pluginContext.getString(R.string.common_close),
        ).show()
    }

    /** A model-unit value in the unit the settings choose, with its symbol. */
    private fun measured(quantity: UnitQuantity, model: Double): String {
        val unit = settings.unitFor(quantity)
        return pluginContext.getString(
            R.string.fd_hold,
            String.format(Locale.US, "%.${unit.decimals}f", unit.fromModel(model)),
            pluginContext.getString(unit.symbolResId),
        )
    }

    private fun holds(elevationMil: Double, windageMil: Double): String = pluginContext.getString(
        R.string.sl_holds_pair,
        FireDialogText.elevationFromMil(pluginContext, settings, elevationMil),
        FireDialogText.windageFromMil(pluginContext, settings, windageMil),
    )

    private fun section(titleRes: Int) {
        root.addView(TextView(activity).apply {
            text = pluginContext.getString(titleRes)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(10), 0, dp(2))
        })
    }

    private fun field(labelRes: Int, value: String) {
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(TextView(activity).apply {
                text = pluginContext.getString(labelRes)
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(activity).apply {
                text = value
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
        })
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
