// Stand-in for the ATAK host: a map item at one point, telling its listeners when the point moves.
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ay extends MapItem {

  /** Told after every change of the item's point. */
  public interface a {
    void onPointChanged(ay item);
  }

  private final List<a> listeners = new CopyOnWriteArrayList<>();
  private GeoPoint point;

  public ay(GeoPoint point, String uid) {
    super(uid);
    this.point = point;
  }

  public GeoPoint getPoint() {
    return point;
  }

  public void setPoint(GeoPoint point) {
    this.point = point;
    for (a listener : listeners) listener.onPointChanged(this);
  }

  public void addOnPointChangedListener(a listener) {
    listeners.add(listener);
  }

  public void removeOnPointChangedListener(a listener) {
    listeners.remove(listener);
  }
}
