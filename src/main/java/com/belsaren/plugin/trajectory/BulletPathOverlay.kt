/*
 * Places each trajectory on the map as a polyline item in the root group, keyed by a uid built
 * from the target uid, and remembers which uids it placed. show draws every path, then passes each
 * previously placed uid missing from this batch to the group's b and g calls, and finally replaces
 * the remembered set. clear does the same for every remembered uid. Each point is projected from
 * the path origin along the azimuth, then sideways at azimuth + 90, and keeps its own absolute
 * altitude.
 */
package com.belsaren.plugin.trajectory

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.atakmap.android.drawing.mapItems.c
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.ak
import com.atakmap.android.maps.am
import com.atakmap.android.maps.bb
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.atakmap.map.layer.feature.Feature
import com.belsaren.plugin.R
import kotlin.math.abs

/**
 * Rysuje zakrzywiony ksztalt toru lotu jako polilinie na mapie.
 * Polilinia jest oznaczona jako nieedytowalna, nieusuwalna i nie archiwizowana.
 */
class BulletPathOverlay(
    private val mapView: MapView,
    private val pluginContext: Context? = null,
) {

    /**
     * Uids placed by the last show call; show and clear both depend on it to find outdated items,
     * so it must stay in step with what was added to the group.
     */
    private val drawnUids = mutableSetOf<String>()

    fun show(paths: List<Path>) {
        val rootGroup = mapView.rootGroup ?: return
        // A path that fails to draw yields null and is left out, so its earlier item counts as
        // stale below.
        val activeUids = paths.mapNotNull { draw(rootGroup, it) }.toSet()
        // Usuwamy tory, ktore nie zostaly narysowane w tym przebiegu.
        (drawnUids - activeUids).forEach { staleUid ->
            rootGroup.b(staleUid)?.let(rootGroup::g)
        }
        // Replaced rather than merged, so the set holds only this run's uids.
        drawnUids.clear()
        drawnUids.addAll(activeUids)
    }

    fun clear() {
        val rootGroup = mapView.rootGroup ?: return
        drawnUids.forEach { staleUid ->
            rootGroup.b(staleUid)?.let(rootGroup::g)
        }
        drawnUids.clear()
    }

    private fun draw(rootGroup: ak, path: Path): String? {
        // Paths with fewer than two points are skipped.
        if (path.points.size < 2) return null
        val uid = uidFor(path.targetUid)
        // If any projected point is invalid, the whole path is dropped rather than drawn in part.
        val geoPoints = path.points
            .map { point -> toGeoPoint(path, point) }
            .takeIf { points -> points.all(GeoPoint::isValid) }
            ?: return null
        return try {
            // When the group already holds a c under this uid, only its points are updated and the
            // d call below is skipped, so no second item is added.
            val existing = rootGroup.b(uid) as? c
            val polyline = existing ?: c(mapView, uid).apply {
                setTitle(pluginContext?.getString(R.string.bp_item_title) ?: "")
                setMetaBoolean("editable", false)
                setMetaBoolean("removable", false)
                setMetaBoolean("archive", false)
                setMovable(false)
                setMetaBoolean("ignoreMenu", true)
                setMetaBoolean(META_BULLET_PATH, true)
                setStrokeColor(PATH_COLOR)
                setStrokeWeight(STROKE_WEIGHT)
                setAltitudeMode(Feature.AltitudeMode.Absolute)
            }

            polyline.setPoints(geoPoints.toTypedArray())
            if (existing == null) rootGroup.d(polyline)
            uid
        } catch (t: Throwable) {
            Log.e(TAG, "nie udalo sie narysowac toru lotu", t)
            null
        }
    }

    private fun toGeoPoint(path: Path, point: BulletPathPoint): GeoPoint {
        var location = GeoCalculations.pointAtDistance(
            path.origin,
            path.azimuthDegrees,
            point.alongMeters,
        )
        // Offsets below 0.01 m in magnitude skip the sideways step: for example, 0.004 m stays on
        // the azimuth line, while 0.3 m is applied at azimuth + 90.
        if (!(abs(point.lateralMeters) < LATERAL_EPSILON_METERS)) {
            location = GeoCalculations.pointAtDistance(
                location,
                path.azimuthDegrees + 90.0,
                point.lateralMeters,
            )
        }
        // Latitude and longitude come from the projection, but altitude is taken from the point
        // itself, matching the Absolute altitude mode set on the polyline.
        return GeoPoint(
            location.latitude,
            location.longitude,
            point.altitudeMeters,
        )
    }

    data class Path(
        val targetUid: String,
        val origin: GeoPoint,
        val azimuthDegrees: Double,
        val points: List<BulletPathPoint>,
    )

    companion object {
        private const val TAG = "BelsaRen.BulletPath"
        const val UID_PREFIX = "belsaren-bulletpath"
        const val META_BULLET_PATH = "belsaren_bullet_path"
        private const val STROKE_WEIGHT = 3.0
        private val PATH_COLOR = Color.argb(210, 170, 170, 170)
        private const val LATERAL_EPSILON_METERS: Double = 0.01

        /**
         * For example, target "T1" gives "belsaren-bulletpath-T1".
         */
        fun uidFor(targetUid: String): String = "$UID_PREFIX-$targetUid"
        /**
         * Only the prefix is checked, so null gives false, and any uid starting with the prefix
         * matches, including uids not built by uidFor.
         */
        fun belongsToPath(uid: String?): Boolean = uid?.startsWith(UID_PREFIX) == true
    }
}
