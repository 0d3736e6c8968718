// Stand-in for the ATAK host: a point marker on the map, with its track (heading and speed).
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

public class Marker extends ay {
  private double trackHeading = Double.NaN;
  private double trackSpeed = Double.NaN;

  public Marker(GeoPoint point, String uid) {
    super(point, uid);
  }

  /** The direction the marker moves (degrees from north; its arrow points there) and its speed in m/s. */
  public void setTrack(double heading, double speed) {
    trackHeading = heading;
    trackSpeed = speed;
  }

  public double getTrackHeading() {
    return trackHeading;
  }

  public double getTrackSpeed() {
    return trackSpeed;
  }
}
