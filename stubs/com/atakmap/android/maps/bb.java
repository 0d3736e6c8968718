// Stand-in for the ATAK host: the base of its drawn shapes (stroke and fill).
package com.atakmap.android.maps;

public abstract class bb extends MapItem {
  private int strokeColor;
  private int fillColor;
  private double strokeWeight = 1.0;

  protected bb(String uid) {
    super(uid);
  }

  public int getStrokeColor() {
    return strokeColor;
  }

  public void setStrokeColor(int color) {
    strokeColor = color;
  }

  public int getFillColor() {
    return fillColor;
  }

  public void setFillColor(int color) {
    fillColor = color;
  }

  public double getStrokeWeight() {
    return strokeWeight;
  }

  public void setStrokeWeight(double weight) {
    strokeWeight = weight;
  }
}
