// Stand-in for the ATAK host: a point marker on the map.
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

public class Marker extends ay {
  public Marker(GeoPoint point, String uid) {
    super(point, uid);
  }
}
