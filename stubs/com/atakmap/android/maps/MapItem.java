// Stand-in for the ATAK host: an item on the map (visibility, movability, removal from its group).
package com.atakmap.android.maps;

public abstract class MapItem extends am {
  private boolean visible = true;
  private boolean movable = true;

  protected MapItem(String uid) {
    super(uid);
  }

  public boolean getVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean getMovable() {
    return movable;
  }

  public void setMovable(boolean movable) {
    this.movable = movable;
  }

  public void removeFromGroup() {
    if (group != null) group.g(this);
  }
}
