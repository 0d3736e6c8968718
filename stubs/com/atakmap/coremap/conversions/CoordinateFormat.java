// Stand-in for the ATAK host: the coordinate notations it formats and parses (the plug-in uses MGRS only).
package com.atakmap.coremap.conversions;

public enum CoordinateFormat {
  MGRS
}
