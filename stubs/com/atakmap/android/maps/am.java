// Stand-in for the ATAK host: the base of its map items (uid, type, title, group, metadata).
package com.atakmap.android.maps;

public abstract class am extends DefaultMetaDataHolder {
  private final String uid;
  private String type;
  private String title;
  /** The group the item was added to, null when it is in none; set by MapGroup. */
  MapGroup group;

  protected am(String uid) {
    this.uid = uid;
  }

  public String getUID() {
    return uid;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public MapGroup getGroup() {
    return group;
  }
}
