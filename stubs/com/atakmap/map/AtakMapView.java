// Stand-in for the ATAK host: the map's Android view (a ViewGroup) and its map-moved listeners.
package com.atakmap.map;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AtakMapView extends ViewGroup {

  /** Told after every pan or zoom of the map. */
  public interface h {
    void onMapMoved(AtakMapView view, boolean animate);
  }

  private final List<h> movedListeners = new CopyOnWriteArrayList<>();

  public AtakMapView(Context context) {
    super(context);
  }

  public void addOnMapMovedListener(h listener) {
    movedListeners.add(listener);
  }

  public void removeOnMapMovedListener(h listener) {
    movedListeners.remove(listener);
  }

  protected void dispatchMapMoved(boolean animate) {
    for (h listener : movedListeners) listener.onMapMoved(this, animate);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The map draws itself; it lays out no children.
  }
}
