// Stand-in for the ATAK host: the marker type the plug-in keeps for an OP target.
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

public class ar extends Marker {
  public ar(GeoPoint point, String uid) {
    super(point, uid);
  }
}
