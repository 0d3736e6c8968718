// Stand-in for the ATAK host: the filled cone shape, kept as AimingCone gives it (centre point, length, two radii).
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPointMetaData;

public class bd extends MapItem {
  private GeoPointMetaData center;
  private float length;
  private float radiusSouth;
  private float radiusNorth;
  private final float[] color = {1f, 1f, 1f};
  private float alpha = 1f;

  public bd(String uid) {
    super(uid);
  }

  /** Centre point. */
  public void a(GeoPointMetaData center) {
    this.center = center;
  }

  public GeoPointMetaData getCenter() {
    return center;
  }

  /** Length and the two radii, in metres, as the caller gives them. */
  public void a(float length, float radiusSouth, float radiusNorth) {
    this.length = length;
    this.radiusSouth = radiusSouth;
    this.radiusNorth = radiusNorth;
  }

  public float getLength() {
    return length;
  }

  public float getRadiusSouth() {
    return radiusSouth;
  }

  public float getRadiusNorth() {
    return radiusNorth;
  }

  /** Colour, each component 0..1. */
  public void b(float r, float g, float b) {
    color[0] = r;
    color[1] = g;
    color[2] = b;
  }

  /** Fill alpha 0..1. */
  public void a(float alpha) {
    this.alpha = alpha;
  }
}
