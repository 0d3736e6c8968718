/*
 * Feeds a range card with localized labels, observation-point data, target and map-marker rows,
 * and shot solutions, all read from BelsaRenPlugin state and the optional observation point given
 * at construction. Every row's azimuth and horizontal range are measured from that point. Without
 * it, the MGRS text is "--", the altitude is null and both row lists are empty. Text comes from
 * plugin.textContext(); when that is null, labels resolve to empty strings and the weather line is
 * empty. Displayed quantities go through the plugin's unit settings, which convert stored model
 * values with fromModel.
 */
package com.belsaren.plugin

import android.content.Context
import com.atakmap.android.maps.ak
import com.atakmap.android.maps.am
import com.atakmap.android.maps.ay
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.rangecard.RangeCardDataSource
import com.belsaren.plugin.rangecard.RangeCardLabels
import com.belsaren.plugin.rangecard.RangeCardPointInput
import com.belsaren.plugin.rangecard.ShotSolutionInput
import com.belsaren.plugin.settings.UnitQuantity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PluginRangeCardDataSource(
    private val opPoint: GeoPoint?,
    private val plugin: BelsaRenPlugin,
) : RangeCardDataSource {

    /**
     * Converts a stored value to the user's chosen unit, passes it to plugin.fmt with 0, and
     * appends the unit symbol; with no context the symbol is empty and the result ends in a space.
     */
    private fun weatherLabelShow(ctx: Context?, quantity: UnitQuantity, storeValue: Double): String {
        val unit = plugin.pluginSettings.unitFor(quantity)
        val sym = ctx?.getString(unit.symbolResId).orEmpty()
        return "${plugin.fmt(unit.fromModel(storeValue), 0)} $sym"
    }

    private fun labelText(ctx: Context?, resId: Int): String = ctx?.getString(resId).orEmpty()

    private fun labelSymbol(ctx: Context?, quantity: UnitQuantity): String {
        val unit = plugin.pluginSettings.unitFor(quantity)
        return ctx?.getString(unit.symbolResId).orEmpty()
    }

    override fun createdAtLabel(): String {
        // Locale.US keeps the pattern's digits and separators independent of the device locale;
        // the time is formatted in the default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return fmt.format(Date())
    }

    override fun labels(): RangeCardLabels {
        val ctx = plugin.textContext()
        return RangeCardLabels(
            title = labelText(ctx, R.string.bc_rangecard_title),
            op = labelText(ctx, R.string.bc_rangecard_op),
            axisAzimuth = labelText(ctx, R.string.bc_rangecard_axis_azimuth),
            rifleProfile = labelText(ctx, R.string.bc_rangecard_rifle_profile),
            weather = labelText(ctx, R.string.bc_rangecard_weather),
            columnNumber = labelText(ctx, R.string.bc_rangecard_col_number),
            columnAzimuth = labelText(ctx, R.string.bc_rangecard_col_azimuth),
            columnDistance = labelText(ctx, R.string.bc_rangecard_col_distance),
            columnSlope = labelText(ctx, R.string.bc_rangecard_col_slope),
            columnDescription = labelText(ctx, R.string.bc_rangecard_col_description),
            columnElevation = labelText(ctx, R.string.bc_rangecard_col_elevation),
            columnWindage = labelText(ctx, R.string.bc_rangecard_col_windage),
            distanceUnit = labelSymbol(ctx, UnitQuantity.DISTANCE),
            angleUnit = labelSymbol(ctx, UnitQuantity.ANGULAR_SETTING),
            distancePerMeter = plugin.pluginSettings.unitFor(UnitQuantity.DISTANCE).fromModel(1.0),
        )
    }

    override fun opMgrs(): String =
        opPoint?.let { CoordinateFormatUtilities.formatToString(it, CoordinateFormat.MGRS) } ?: "--"

    override fun opAltitudeMeters(): Double? = opPoint?.let { plugin.resolveAbsoluteAltitudeMeters(it, plugin.opHeightOffsetMeters) }

    /**
     * Shows the stored selected-profile name, or "--" when preferences are unavailable or nothing
     * is stored.
     */
    override fun rifleProfileLabel(): String = plugin.sharedPrefs()?.getString(ProfileRepository.KEY_SELECTED_PROFILE, null) ?: "--"

    override fun weatherLabel(): String {
        val snap = plugin.buildRifleWeatherSnapshot?.invoke()
        // With no snapshot provider, or a null snapshot, default-constructed parameters fill the
        // line; the rifle half is not used here.
        val (_, weather) = snap ?: (RifleParameters() to WeatherParameters())
        val ctx = plugin.textContext()
        ctx ?: return ""
        return ctx.getString(
            R.string.bc_rangecard_weather_format,
            weatherLabelShow(ctx, UnitQuantity.TEMPERATURE, weather.temperatureC),
            weatherLabelShow(ctx, UnitQuantity.PRESSURE, weather.pressureHpa),
            plugin.fmt(weather.humidityPercent, 0),
            weatherLabelShow(ctx, UnitQuantity.WIND_SPEED, weather.windSpeedMps),
            plugin.fmt(weather.windDirectionDegrees, 0),
        )
    }

    override fun opTargets(): List<RangeCardPointInput> {
        val op = opPoint ?: return emptyList()
        return plugin.opTargets.map { target ->
            RangeCardPointInput(
                uid = target.uid,
                name = target.name,
                typeLabel = target.note,
                azimuthDegrees = plugin.normalizeDegrees(GeoCalculations.bearingTo(op, target.point)),
                horizontalRangeMeters = GeoCalculations.distanceTo(op, target.point),
                altitudeMeters = plugin.resolveAbsoluteAltitudeMeters(target.point, target.heightAboveGroundMeters),
            )
        }
    }

    override fun atakMarkers(): List<RangeCardPointInput> {
        val op = opPoint ?: return emptyList()
        val view = plugin.mapView ?: return emptyList()
        val root = view.rootGroup ?: return emptyList()
        val out = ArrayList<RangeCardPointInput>()
        // The callback collects qualifying markers into out and returns false for every item,
        // whether it was added or skipped.
        root.a(
            object : ak.a {
                override fun a(item: am): Boolean {
                    // Items that are not ay, have no point, or have an invalid latitude or
                    // longitude are left out.
                    val point: GeoPoint = (item as? ay)?.point ?: return false
                    if (!GeoPoint.isValid(point.latitude, point.longitude)) return false
                    if (!isCardCandidate(item)) return false
                    val marker = item as ay
                    out.add(
                        RangeCardPointInput(
                            uid = marker.uid,
                            name = marker.title ?: "",
                            typeLabel = marker.title ?: "",
                            azimuthDegrees = plugin.normalizeDegrees(GeoCalculations.bearingTo(op, point)),
                            horizontalRangeMeters = GeoCalculations.distanceTo(op, point),
                            altitudeMeters = plugin.resolveAbsoluteAltitudeMeters(point, 0.0),
                        ),
                    )
                    return false
                }
            },
        )
        return out
    }

    override fun solveShot(
        horizontalRangeMeters: Double,
        elevationAngleDegrees: Double,
        azimuthDegrees: Double,
    ): ShotSolutionInput {
        val solution = plugin.calculateShotSolutionForTarget(horizontalRangeMeters, elevationAngleDegrees, azimuthDegrees)
        // Only the elevation and windage of the plugin's solution reach the card.
        return ShotSolutionInput(solution.elevation, solution.windage)
    }

    /**
     * Excludes items with no uid, of type "self", carrying an atakRoleType meta value, or flagged
     * addToObjList false on the item or its group; a missing flag or a missing group counts as
     * allowed.
     */
    private fun isCardCandidate(item: am): Boolean {
        val uid = item.uid
        if (uid.isNullOrEmpty()) return false
        if (item.type == "self") return false
        if (item.hasMetaValue("atakRoleType")) return false
        if (!item.getMetaBoolean("addToObjList", true)) return false
        return item.group?.getMetaBoolean("addToObjList", true) ?: true
    }
}
