// Stand-in for the ATAK host: the map's root group type (MapView.getRootGroup()).
package com.atakmap.android.maps;

public class ak extends MapGroup {

  /** Visits items of a deep walk; returning true stops the walk. */
  public interface a {
    boolean a(am item);
  }

  public ak(String friendlyName) {
    super(friendlyName);
  }

  /** The same deep walk as MapGroup's, over items seen as their base type. */
  public boolean a(a visitor) {
    return a((MapGroup.a) visitor::a);
  }
}
