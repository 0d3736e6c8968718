// Stand-in for the ATAK host: a GeoPoint together with where it came from (only the point is kept here).
package com.atakmap.coremap.maps.coords;

public class GeoPointMetaData {
  private final GeoPoint point;

  private GeoPointMetaData(GeoPoint point) {
    this.point = point;
  }

  public static GeoPointMetaData wrap(GeoPoint point) {
    return new GeoPointMetaData(point);
  }

  public GeoPoint get() {
    return point;
  }
}
