// Stand-in for the ATAK host: the controller that moves the map camera.
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

public class MapController {
  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  /** Centres the map on {@code point} at map scale {@code scale} (see MapView.getMapScale). */
  public void panZoomTo(GeoPoint point, double scale, boolean animate) {
    mapView.moveTo(point, scale, animate);
  }

  /** Turns the map so that {@code rotation} (a bearing in degrees) is at the top of the screen. */
  public void rotateTo(double rotation, boolean animate) {
    mapView.rotateTo(rotation, animate);
  }
}
