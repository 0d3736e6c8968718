/*
 * Draws a range card on the map around an observation point: one arc per range step, two sector
 * edges and an axis line, each built from points given by GeoCalculations.pointAtDistance. show
 * calls clear first, then gathers every line from line() into one group under UID_PREFIX on the
 * root group. Each shape UID starts with UID_PREFIX, which belongsToCard relies on.
 */
package com.belsaren.plugin.rangecard

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.atakmap.android.drawing.mapItems.c
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.av
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.R

/**
 * Karta odległości rysowana na mapie: łuki co [RangeCardSettings.arcSpacingMeters],
 * dwie krawędzie wycinka i linia osi, zebrane w jedną grupę o UID [UID_PREFIX].
 */
class RangeCardOverlay(
    private val mapView: MapView,
    private val pluginContext: Context? = null,
) {

    /** Tworzy linię karty: nie archiwizowaną, nieedytowalną i bez menu. */
    private fun line(uid: String, points: Array<GeoPoint>, strokeColor: Int): c =
        c(mapView, uid).apply {
            setPoints(points)
            setStrokeColor(strokeColor)
            setMetaBoolean("archive", false)
            setMetaBoolean("editable", false)
            setMetaBoolean("ignoreMenu", true)
        }

    /** Usuwa grupę karty z mapy, jeśli istnieje. */
    fun clear() {
        val root = mapView.rootGroup ?: return
        // Nothing happens when the root group is missing or the lookup by UID_PREFIX returns null.
        root.b(UID_PREFIX)?.let { root.g(it) }
    }

    /** Rysuje kartę odległości wokół punktu OP, zastępując poprzednią. */
    fun show(center: GeoPoint, settings: RangeCardSettings) {
        // Clearing first makes each call replace the card drawn before it.
        clear()
        val root = mapView.rootGroup ?: return

        val axis = settings.axisAzimuthDegrees.toDouble()
        val arcAzimuths = SectorGeometry.arcAzimuths(axis)
        // Outer distance of the card, where the edges and axis end; for example, 5 arcs at 100 m
        // spacing give 500 m.
        val limit = settings.rangeMeters

        val shapes = ArrayList<c>()

        // Łuki w odstępach arcSpacingMeters.
        for (arc in 1..settings.arcCount) {
            // Arc n lies at n times the spacing, so the last arc sits exactly at the limit.
            val arcDistance = (arc * settings.arcSpacingMeters).toDouble()
            shapes +=
                line(
                    "$UID_PREFIX-arc-$arc",
                    arcAzimuths
                        .map { azimuth ->
                            GeoCalculations.pointAtDistance(center, azimuth, arcDistance)
                        }.toTypedArray(),
                    ARC_COLOR,
                )
        }

        // Krawędzie wycinka (oś ±90°) oraz linia osi.
        val left = GeoCalculations.pointAtDistance(center, normalize(axis - SectorGeometry.HALF_WIDTH_DEGREES), limit.toDouble())
        // Each edge runs from the centre to the limit along the axis offset by
        // SectorGeometry.HALF_WIDTH_DEGREES.
        shapes += line("$UID_PREFIX-limit-left", arrayOf(center, left), ARC_COLOR)
        val right = GeoCalculations.pointAtDistance(center, normalize(axis + SectorGeometry.HALF_WIDTH_DEGREES), limit.toDouble())
        shapes += line("$UID_PREFIX-limit-right", arrayOf(center, right), ARC_COLOR)
        val end = GeoCalculations.pointAtDistance(center, axis, limit.toDouble())
        shapes += line("$UID_PREFIX-axis", arrayOf(center, end), AXIS_COLOR)

        // A failure while building or adding the group is only logged, so show returns normally
        // and nothing is drawn.
        runCatching {
            val group =
                av(mapView, root, shapes, UID_PREFIX).apply {
                    // The title is empty when no plugin context was given.
                    setTitle(pluginContext?.getString(R.string.bc_rc_item_card).orEmpty())
                    setMetaBoolean("editable", false)
                    setMetaBoolean("removable", false)
                    setMetaBoolean("archive", false)
                    setMovable(false)
                    setMetaBoolean(META_RANGE_CARD, true)
                    setMetaBoolean("ignoreMenu", true)
                }
            root.d(group)
        }.onFailure { err -> Log.e(TAG, "nie udalo sie narysowac karty odleglosci", err) }
    }

    /**
     * Maps any angle into the range 0 to 360: -30 gives (-30 + 360) % 360 = 330, and 370 gives 10.
     * The extra 360 is needed because Kotlin's % keeps a negative sign.
     */
    private fun normalize(angle: Double): Double = ((angle % 360.0) + 360.0) % 360.0

    companion object {
        private const val TAG = "BelsaRen.RangeCard"
        /**
         * Serves as the group UID and as the prefix of every line UID, such as
         * belsaren-rangecard-arc-3, so the startsWith test matches them all.
         */
        const val UID_PREFIX = "belsaren-rangecard"

        const val META_RANGE_CARD = "belsaren_range_card"

        private val ARC_COLOR: Int = Color.argb(220, 255, 200, 0)
        private val AXIS_COLOR: Int = Color.argb(220, 255, 80, 0)

        /** True, gdy UID zaczyna się od [UID_PREFIX] albo drugi identyfikator jest równy [UID_PREFIX]. */
        fun belongsToCard(
            uid: String?,
            metaType: String?,
        ): Boolean = (uid != null && uid.startsWith(UID_PREFIX)) || metaType == UID_PREFIX
    }
}
