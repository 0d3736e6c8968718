// Stand-in for the ATAK host: a drawn circle (centre and radius in metres).
package com.atakmap.android.drawing.mapItems;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.bb;
import com.atakmap.coremap.maps.coords.GeoPointMetaData;

public class DrawingCircle extends bb {
  private GeoPointMetaData centerPoint;
  private double radius;
  private boolean centerPointVisible = true;
  private boolean centerPointLabelVisible = true;

  public DrawingCircle(MapView mapView, String uid) {
    super(uid);
  }

  public GeoPointMetaData getCenterPoint() {
    return centerPoint;
  }

  public void setCenterPoint(GeoPointMetaData centerPoint) {
    this.centerPoint = centerPoint;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public void setCenterPointVisible(boolean visible) {
    centerPointVisible = visible;
  }

  public void setCenterPointLabelVisible(boolean visible) {
    centerPointLabelVisible = visible;
  }
}
