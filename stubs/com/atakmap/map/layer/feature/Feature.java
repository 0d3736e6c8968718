// Stand-in for the ATAK host: the map feature type, of which the plug-in uses the altitude modes.
package com.atakmap.map.layer.feature;

public interface Feature {
  enum AltitudeMode {
    ClampToGround,
    Relative,
    Absolute
  }
}
