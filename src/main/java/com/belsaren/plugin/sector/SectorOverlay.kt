package com.belsaren.plugin.sector

import android.content.Context
import android.graphics.Color
import com.atakmap.android.drawing.mapItems.c
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.Marker
import com.atakmap.android.maps.av
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.BelsaRenPluginKt
import com.belsaren.plugin.R
import com.belsaren.plugin.rangecard.SectorGeometry
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The observation sector on the map around the OP: the area of its width and range filled with
 * [BelsaRenPluginKt.SECTOR_COLOR], range lines every [BelsaRenPluginKt.SECTOR_RANGE_LINES_METERS]
 * inside it (one group under [UID_PREFIX]) and, when the sector asks for them, the edges' azimuths
 * at their outer ends.
 */
class SectorOverlay(
    private val mapView: MapView,
    private val pluginContext: Context? = null,
) {

    /** Removes the sector and its edge labels from the map. */
    fun clear() {
        val root = mapView.rootGroup ?: return
        for (uid in listOf(UID_PREFIX, LEFT_LABEL_UID, RIGHT_LABEL_UID)) root.b(uid)?.removeFromGroup()
    }

    /** Draws [sector] around [center], replacing the one drawn before. */
    fun show(center: GeoPoint, sector: ObservationSector) {
        // Clearing first keeps the previous sector from lingering, and drops its edge labels when
        // showEdgeLabels is now false.
        clear()
        val root = mapView.rootGroup ?: return
        val left = sector.axisAzimuthDegrees - sector.widthDegrees / 2.0
        // The edges may fall outside 0..360, for example axis 10 with width 60 gives −20. Each
        // point is normalized where it is used.
        val right = sector.axisAzimuthDegrees + sector.widthDegrees / 2.0
        // Points at most SectorGeometry's arc step apart, both edges included.
        val steps = ceil(sector.widthDegrees / SectorGeometry.DEFAULT_ARC_STEP_DEGREES).toInt().coerceAtLeast(1)
        // Gives steps + 1 points at [meters] from the centre, from the left edge to the right
        // edge.
        fun arc(meters: Double): List<GeoPoint> = (0..steps).map { i ->
            GeoCalculations.pointAtDistance(center, normalize(left + sector.widthDegrees * i.toDouble() / steps), meters)
        }

        val range = sector.rangeMeters.toDouble()
        // The area starts at the centre and runs along the outer arc. Closing it joins the arc's
        // ends back to the centre, which draws both edges.
        val area = line("$UID_PREFIX-area", (listOf(center) + arc(range)).toTypedArray()).apply {
            setClosed(true)
            setFillColor(FILL_COLOR)
        }
        val shapes = arrayListOf(area)
        // The outer arc is the area's own edge, so the lines stop short of the range.
        var meters = BelsaRenPluginKt.SECTOR_RANGE_LINES_METERS
        while (meters < range) {
            // The distance in the uid keeps each range line's uid distinct.
            shapes += line("$UID_PREFIX-range-${meters.roundToInt()}", arc(meters).toTypedArray())
            meters += BelsaRenPluginKt.SECTOR_RANGE_LINES_METERS
        }
        root.d(
            av(mapView, root, shapes, UID_PREFIX).apply {
                // The title is empty when no plugin context is given.
                setTitle(pluginContext?.getString(R.string.bc_sector_title).orEmpty())
                // The sector stays fixed on the map, outside editing, moving, removing, archiving
                // and the item menu, and changes only through show and clear.
                setMetaBoolean("editable", false)
                setMetaBoolean("removable", false)
                setMetaBoolean("archive", false)
                setMetaBoolean("ignoreMenu", true)
                setMovable(false)
            },
        )
        if (sector.showEdgeLabels) {
            root.d(edgeLabel(LEFT_LABEL_UID, center, normalize(left), range))
            root.d(edgeLabel(RIGHT_LABEL_UID, center, normalize(right), range))
        }
    }

    private fun line(uid: String, points: Array<GeoPoint>): c =
        c(mapView, uid).apply {
            setPoints(points)
            setStrokeColor(STROKE_COLOR)
            setMetaBoolean("archive", false)
            setMetaBoolean("editable", false)
            setMetaBoolean("ignoreMenu", true)
        }

    /** A label at the outer end of the edge toward [azimuth], naming that azimuth in whole degrees. */
    private fun edgeLabel(uid: String, center: GeoPoint, azimuth: Double, range: Double): Marker =
        Marker(GeoCalculations.pointAtDistance(center, azimuth, range), uid).apply {
            // Rounded to whole degrees, so 359.6 shows as 360°.
            title = String.format(Locale.US, "%.0f°", azimuth)
            setMetaBoolean("archive", false)
            setMetaBoolean("editable", false)
            setMetaBoolean("ignoreMenu", true)
            setMetaBoolean("addToObjList", false)
            setMovable(false)
        }

    private fun normalize(angle: Double): Double = ((angle % 360.0) + 360.0) % 360.0

    companion object {
        /** The sector's lines; its edge labels carry this prefix too. */
        const val UID_PREFIX = "belsaren-sector"
        const val LEFT_LABEL_UID = "$UID_PREFIX-label-left"
        const val RIGHT_LABEL_UID = "$UID_PREFIX-label-right"

        /**
         * Turns a fraction from 0 to 1 into 0..255. For example, 0.5 gives 128.
         */
        private fun channel(fraction: Float): Int = (fraction * 255).roundToInt()

        private val FILL_COLOR: Int = BelsaRenPluginKt.SECTOR_COLOR.let {
            // SECTOR_COLOR is read as red, green, blue, alpha; argb takes alpha first.
            Color.argb(channel(it[3]), channel(it[0]), channel(it[1]), channel(it[2]))
        }

        /** The sector's colour, opaque. */
        private val STROKE_COLOR: Int = BelsaRenPluginKt.SECTOR_COLOR.let {
            Color.rgb(channel(it[0]), channel(it[1]), channel(it[2]))
        }
    }
}
