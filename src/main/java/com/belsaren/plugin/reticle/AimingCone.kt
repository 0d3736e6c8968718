/*
 * Draws the aiming cone as one map item under a fixed UID and removes it again. show first calls
 * clear, then builds the item from the centre, the distance and both radii, sets its colour, fill
 * and meta flags and passes it to the root group's d. If building throws IllegalArgumentException
 * or IllegalStateException, failed logs the error, calls clear and returns false.
 */
package com.belsaren.plugin.reticle

import android.util.Log
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.bd
import com.atakmap.coremap.maps.coords.GeoPoint
import com.atakmap.coremap.maps.coords.GeoPointMetaData

/**
 * Rysuje i usuwa z mapy stozek celowania.
 */
class AimingCone(private val mapView: MapView) {
  companion object {
    private const val TAG = "BelsaRen/AimingCone"
    /**
     * clear passes this value to rootGroup.b, so show and clear must share it.
     */
    const val UID = "belsaren-aiming-cone"
    private const val COLOR_R = 1f
    private const val COLOR_G = 0.6f
    private const val COLOR_B = 0f
    private const val FILL_ALPHA = 0.35f
  }

  /** Loguje blad, usuwa czesciowo narysowany stozek i zwraca false. */
  private fun failed(e: Exception): Boolean {
    Log.e(TAG, "nie udalo sie narysowac stozka celowania", e)
    clear()
    return false
  }

  fun clear() {
    val rootGroup = mapView.rootGroup ?: return
    val existingCircle = rootGroup.b(UID)
    if (existingCircle != null) {
      rootGroup.g(existingCircle)
    }
  }

  /**
   * Rysuje wypelniony stozek celowania na mapie; zwraca false, gdy sie nie udalo.
   */
  fun show(
    center: GeoPoint,
    distanceMeters: Double,
    radiusSouthMeters: Double,
    radiusNorthMeters: Double
  ): Boolean {
    clear()
    // A null root group makes show return false without drawing anything.
    val mapGroup = mapView.rootGroup ?: return false
    return try {
      val cone = bd(UID)
      cone.a(GeoPointMetaData.wrap(center))
      // Narrowing to Float turns values beyond Float range into infinity.
      cone.a(distanceMeters.toFloat(), radiusSouthMeters.toFloat(), radiusNorthMeters.toFloat())
      cone.b(COLOR_R, COLOR_G, COLOR_B)
      cone.a(FILL_ALPHA)
      cone.setMetaBoolean("editable", false)
      cone.setMetaBoolean("removable", false)
      cone.setMetaBoolean("archive", false)
      cone.setMetaBoolean("addToObjList", false)
      cone.setMetaBoolean("ignoreMenu", true)
      mapGroup.d(cone)
      true
    } catch (e: IllegalArgumentException) {
      failed(e)
    } catch (e: IllegalStateException) {
      failed(e)
    }
  }
}
