// Stand-in for the ATAK host: a drawn polyline, or a filled shape when closed.
package com.atakmap.android.drawing.mapItems;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.bb;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.map.layer.feature.Feature;

public class c extends bb {
  private GeoPoint[] points = new GeoPoint[0];
  private Feature.AltitudeMode altitudeMode = Feature.AltitudeMode.ClampToGround;
  private boolean closed;

  public c(MapView mapView, String uid) {
    super(uid);
  }

  public GeoPoint[] getPoints() {
    return points.clone();
  }

  public void setPoints(GeoPoint[] points) {
    this.points = points.clone();
  }

  /** A closed shape joins its last point to its first and is filled. */
  public boolean isClosed() {
    return closed;
  }

  public void setClosed(boolean closed) {
    this.closed = closed;
  }

  public Feature.AltitudeMode getAltitudeMode() {
    return altitudeMode;
  }

  public void setAltitudeMode(Feature.AltitudeMode mode) {
    altitudeMode = mode;
  }
}
