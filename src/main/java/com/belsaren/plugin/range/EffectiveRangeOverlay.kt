/*
 * Draws one effective-range circle on the ATAK map around a given point and removes it again. show
 * either builds a new DrawingCircle under the fixed UID, styled as a faint gray unfilled ring with
 * no center marker and no menu, or reuses the DrawingCircle returned for UID, then sets center and
 * radius. The drawn flag, shared by show and clear, records a successful show, so clear does
 * nothing until one has happened.
 */
package com.belsaren.plugin.range

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.atakmap.android.drawing.mapItems.DrawingCircle
import com.atakmap.android.maps.MapView
import com.atakmap.coremap.maps.coords.GeoPoint
import com.atakmap.coremap.maps.coords.GeoPointMetaData
import com.belsaren.plugin.R

/**
 * Rysuje okrag zasiegu skutecznego wokol wskazanego punktu jako
 * [DrawingCircle] o stalym [UID].
 */
class EffectiveRangeOverlay(
    private val mapView: MapView,
    private val pluginContext: Context? = null,
) {
    /**
     * Set only at the end of a successful show; exceptions and a missing root group leave it
     * unchanged.
     */
    private var drawn = false

    fun clear() {
        // Skips the group lookup while nothing has been drawn since the last clear.
        if (!drawn) return
        val rootGroup = mapView.rootGroup ?: return
        rootGroup.b(UID)?.let { rootGroup.g(it) }
        drawn = false
    }

    /**
     * Rysuje / aktualizuje okrag wokol [center] o podanym [radiusMeters].
     *
     * @param radiusMeters dystans skuteczny w metrach. Wartosc <= 0 lub
     *   niepoprawny [center] = [clear].
     */
    fun show(center: GeoPoint, radiusMeters: Double) {
        // An invalid center or a radius such as 0.0 or -5.0 removes any drawn circle instead of
        // drawing.
        if (!center.isValid() || radiusMeters <= 0) { clear(); return }
        val rootGroup = mapView.rootGroup ?: return
        try {
            var circle = rootGroup.b(UID) as? DrawingCircle
            // Captured before construction so that rootGroup.d runs only for a newly built circle,
            // while a reused one is only updated.
            val created = circle == null
            if (circle == null) {
                circle = DrawingCircle(mapView, UID)
                circle.setTitle(pluginContext?.getString(R.string.er_item_title) ?: "")
                circle.setMetaBoolean("editable", false)
                circle.setMetaBoolean("removable", false)
                circle.setMetaBoolean("archive", false)
                circle.setMovable(false)
                circle.setMetaBoolean("ignoreMenu", true)
                circle.setMetaBoolean(META_EFFECTIVE_RANGE, true)
                // Bez markera punktu srodkowego i jego etykiety.
                circle.setCenterPointVisible(false)
                circle.setCenterPointLabelVisible(false)
                circle.setStrokeColor(STROKE_COLOR)
                circle.setFillColor(android.graphics.Color.TRANSPARENT)
                circle.setStrokeWeight(STROKE_WEIGHT)
            }
            // Center and radius are applied on every call, for both new and reused circles.
            circle.centerPoint = GeoPointMetaData.wrap(center)
            circle.radius = radiusMeters
            if (created) {
                rootGroup.d(circle)
            }
            drawn = true
        } catch (t: Throwable) {
            // Failures are only logged; drawn keeps its previous value.
            Log.e(TAG, "nie udalo sie narysowac zasiegu skutecznego", t)
        }
    }

    companion object {
        private const val TAG = "BelsaRen.EffectiveRange"
        /**
         * Shared by every instance, and belongsToOverlay matches only this exact string.
         */
        const val UID = "belsaren-effective-range"
        const val META_EFFECTIVE_RANGE = "belsaren_effective_range"
        // Neutralna szarosc, alpha 0x33 = ~20%.
        private val STROKE_COLOR = android.graphics.Color.argb(0x33, 0xAA, 0xAA, 0xAA)
        private const val STROKE_WEIGHT = 3.0

        /** Czy [uid] jest elementem rysowanym przez overlay. */
        fun belongsToOverlay(uid: String?): Boolean = uid == UID
    }
}
