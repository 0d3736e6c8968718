// Stand-in for the ATAK host: one map item made of several lines (a multi-polyline).
package com.atakmap.android.maps;

import com.atakmap.android.drawing.mapItems.c;

import java.util.ArrayList;
import java.util.List;

public class av extends MapItem {
  private final List<c> lines;

  public av(MapView mapView, MapGroup parent, List<c> lines, String uid) {
    super(uid);
    this.lines = new ArrayList<>(lines);
  }

  public List<c> getLines() {
    return lines;
  }
}
