// Stand-in for the ATAK host: a group of map items and child groups (the map's item tree).
package com.atakmap.android.maps;

import java.util.ArrayList;
import java.util.List;

public class MapGroup extends DefaultMetaDataHolder {

  /** Visits items of a deep walk; returning true stops the walk. */
  public interface a {
    boolean a(MapItem item);
  }

  private final String friendlyName;
  private final List<MapItem> items = new ArrayList<>();
  private final List<MapGroup> groups = new ArrayList<>();

  public MapGroup(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  /** Friendly name. */
  public String g() {
    return friendlyName;
  }

  /** Adds an item to this group. */
  public void d(MapItem item) {
    if (item.group != null) item.group.g(item);
    items.add(item);
    item.group = this;
  }

  /** Removes an item of this group; false when it is not here. */
  public boolean g(MapItem item) {
    if (!items.remove(item)) return false;
    item.group = null;
    return true;
  }

  /** Removes every item of this group. */
  public void a() {
    for (MapItem item : items) item.group = null;
    items.clear();
  }

  /** The item with this uid in this group or any group below it, or null. */
  public MapItem b(String uid) {
    MapItem[] found = new MapItem[1];
    a(item -> {
      if (!uid.equals(item.getUID())) return false;
      found[0] = item;
      return true;
    });
    return found[0];
  }

  /** Walks the items of this group and of all groups below it until the visitor returns true. */
  public boolean a(a visitor) {
    for (MapItem item : new ArrayList<>(items)) {
      if (visitor.a(item)) return true;
    }
    for (MapGroup child : new ArrayList<>(groups)) {
      if (child.a(visitor)) return true;
    }
    return false;
  }

  /** Makes a child group with this friendly name and adds it. */
  public MapGroup a(String name) {
    MapGroup child = new MapGroup(name);
    groups.add(child);
    return child;
  }

  /** The child group with this friendly name, or null. */
  public MapGroup c(String name) {
    for (MapGroup child : groups) {
      if (name.equals(child.g())) return child;
    }
    return null;
  }

  /** Detaches a child group. */
  public void b(MapGroup child) {
    groups.remove(child);
  }
}
