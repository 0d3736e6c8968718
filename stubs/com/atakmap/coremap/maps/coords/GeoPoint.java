// Stand-in for the ATAK host: its geographic point (WGS-84 degrees, altitude in metres or NaN when unknown).
package com.atakmap.coremap.maps.coords;

import java.util.Objects;

public class GeoPoint {
  private final double latitude;
  private final double longitude;
  private final double altitude;

  /** A point whose altitude is unknown (NaN). */
  public GeoPoint(double latitude, double longitude) {
    this(latitude, longitude, Double.NaN);
  }

  /** Any values are accepted; {@link #isValid()} tells whether the position is usable. */
  public GeoPoint(double latitude, double longitude, double altitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getAltitude() {
    return altitude;
  }

  public boolean isValid() {
    return isValid(latitude, longitude);
  }

  /** Latitude in [-90, 90] and longitude in [-180, 180]; NaN is never valid. */
  public static boolean isValid(double latitude, double longitude) {
    return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
  }

  public static boolean isAltitudeValid(double altitude) {
    return !Double.isNaN(altitude);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GeoPoint)) return false;
    GeoPoint p = (GeoPoint) o;
    return Double.compare(latitude, p.latitude) == 0 && Double.compare(longitude, p.longitude) == 0
        && Double.compare(altitude, p.altitude) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(latitude, longitude, altitude);
  }

  @Override
  public String toString() {
    return latitude + ", " + longitude + ", " + altitude;
  }
}
