// Stand-in for the ATAK host: its geodesic calculations on the WGS-84 ellipsoid, done by GeographicLib.
package com.atakmap.coremap.maps.coords;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;

public final class GeoCalculations {
  private GeoCalculations() {}

  /**
   * The point {@code meters} from {@code source} along the geodesic leaving it at {@code azimuth}
   * degrees true; a negative distance goes the opposite way. The result has no altitude.
   */
  public static GeoPoint pointAtDistance(GeoPoint source, double azimuth, double meters) {
    GeodesicData d = Geodesic.WGS84.Direct(source.getLatitude(), source.getLongitude(), azimuth, meters);
    return new GeoPoint(d.lat2, d.lon2);
  }

  /** Initial bearing from {@code from} to {@code to}, degrees true in [0, 360). */
  public static double bearingTo(GeoPoint from, GeoPoint to) {
    double azimuth = inverse(from, to).azi1;
    return azimuth < 0 ? azimuth + 360.0 : azimuth;
  }

  /** Geodesic distance on the ellipsoid surface, in metres. */
  public static double distanceTo(GeoPoint from, GeoPoint to) {
    return inverse(from, to).s12;
  }

  private static GeodesicData inverse(GeoPoint from, GeoPoint to) {
    return Geodesic.WGS84.Inverse(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
  }
}
