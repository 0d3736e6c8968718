// Stand-in for the ATAK host: coordinate text in both directions; MGRS is computed by mil.nga:mgrs.
package com.atakmap.coremap.conversions;

import com.atakmap.coremap.maps.coords.GeoPoint;

import java.text.ParseException;
import java.util.Locale;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;

public final class CoordinateFormatUtilities {
  private CoordinateFormatUtilities() {}

  /** MGRS at 1 m in ATAK's layout, e.g. "34U EC 00833 86586". */
  public static String formatToString(GeoPoint point, CoordinateFormat format) {
    // The format is ignored and MGRS is always written; ATAK formats by the notation given.
    MGRS m = MGRS.from(point.getLongitude(), point.getLatitude());
    return String.format(Locale.US, "%d%c %c%c %05d %05d", m.getZone(), m.getBand(),
        m.getColumn(), m.getRow(), m.getEasting(), m.getNorthing());
  }

  /** The point that MGRS text names (spaces and case free), or null when the text is not MGRS. */
  public static GeoPoint convert(String text, CoordinateFormat format) {
    try {
      Point p = MGRS.parse(text.trim()).toPoint();
      return new GeoPoint(p.getLatitude(), p.getLongitude());
    } catch (ParseException | RuntimeException e) {
      return null;
    }
  }
}
