// Stand-in for the ATAK host: the map view. Its camera is a centre, a scale and a rotation (it looks
// straight down), its projection is equirectangular around the centre, turned with the camera; it
// holds the root group with the self marker, answers map clicks and terrain elevation. Its context
// is the host activity that made it.
package com.atakmap.android.maps;

import android.content.Context;
import android.graphics.PointF;

import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.coords.GeoPointMetaData;
import com.atakmap.map.AtakMapView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleBinaryOperator;

public class MapView extends AtakMapView {

  /** Told of each click (tap) on the map, with the point clicked. */
  public interface OnMapClickListener {
    void onMapClick(GeoPointMetaData point);
  }

  /** Metres along one degree of latitude (WGS-84 equatorial radius). */
  private static final double METERS_PER_DEGREE = 6378137.0 * Math.PI / 180.0;
  private static final double METERS_PER_INCH = 0.0254;

  private static MapView mapView;

  private final ak rootGroup = new ak("Root");
  private final Marker selfMarker = new Marker(new GeoPoint(Double.NaN, Double.NaN), "self");
  private final MapController controller = new MapController(this);
  private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
  private DoubleBinaryOperator terrain;

  private double centerLatitude;
  private double centerLongitude;
  /** Map scale as a fraction, e.g. 1/50000. */
  private double scale = 1.0 / 50000.0;
  /** Bearing at the top of the screen, in degrees clockwise from north. */
  private double rotation;

  public MapView(Context context) {
    super(context);
    selfMarker.setType("self");
    rootGroup.d(selfMarker);
    mapView = this;
  }

  /** The map the host made last, or null before it made one. */
  public static MapView getMapView() {
    return mapView;
  }

  public ak getRootGroup() {
    return rootGroup;
  }

  /** The own-position marker; its point is unknown (NaN) until the host gets a fix. */
  public Marker getSelfMarker() {
    return selfMarker;
  }

  public MapController getMapController() {
    return controller;
  }

  public GeoPointMetaData getCenterPoint() {
    return GeoPointMetaData.wrap(new GeoPoint(centerLatitude, centerLongitude));
  }

  public double getMapScale() {
    return scale;
  }

  /** Bearing at the top of the screen, in degrees clockwise from north. */
  public double getMapRotation() {
    return rotation;
  }

  /** Tilt of the camera away from straight down, in degrees; the stand-in's camera does not tilt. */
  public double getMapTilt() {
    return 0.0;
  }

  /** The map scale at which one screen pixel covers {@code metersPerPixel} on the ground. */
  public double mapResolutionAsMapScale(double metersPerPixel) {
    return METERS_PER_INCH / (metersPerPixel * dpi());
  }

  /** Screen pixels of this view for a geographic point. */
  public PointF forward(GeoPoint point) {
    double res = resolution();
    double east = (point.getLongitude() - centerLongitude) * METERS_PER_DEGREE
        * Math.cos(Math.toRadians(centerLatitude));
    double north = (point.getLatitude() - centerLatitude) * METERS_PER_DEGREE;
    double cos = Math.cos(Math.toRadians(rotation));
    double sin = Math.sin(Math.toRadians(rotation));
    double right = east * cos - north * sin;
    double up = north * cos + east * sin;
    return new PointF((float) (getWidth() / 2.0 + right / res), (float) (getHeight() / 2.0 - up / res));
  }

  /** The geographic point under screen pixel (x, y) of this view; invalid beyond the poles. */
  public GeoPointMetaData inverse(float x, float y) {
    double res = resolution();
    double right = (x - getWidth() / 2.0) * res;
    double up = (getHeight() / 2.0 - y) * res;
    double cos = Math.cos(Math.toRadians(rotation));
    double sin = Math.sin(Math.toRadians(rotation));
    double lat = centerLatitude + (up * cos - right * sin) / METERS_PER_DEGREE;
    double lon = centerLongitude + (right * cos + up * sin)
        / (METERS_PER_DEGREE * Math.cos(Math.toRadians(centerLatitude)));
    return GeoPointMetaData.wrap(new GeoPoint(lat, lon));
  }

  public void addOnMapClickListener(OnMapClickListener listener) {
    clickListeners.add(listener);
  }

  public void removeOnMapClickListener(OnMapClickListener listener) {
    clickListeners.remove(listener);
  }

  /** Clicks the map at {@code point}, as a tap there would in ATAK. */
  public void performMapClick(GeoPoint point) {
    GeoPointMetaData clicked = GeoPointMetaData.wrap(point);
    for (OnMapClickListener listener : clickListeners) listener.onMapClick(clicked);
  }

  /** Terrain elevation (metres above the ellipsoid) at a point, or NaN when unknown. */
  public double getTerrainElevation(double latitude, double longitude) {
    return terrain == null ? Double.NaN : terrain.applyAsDouble(latitude, longitude);
  }

  /** Sets the terrain as elevation by (latitude, longitude); null makes it unknown again. */
  public void setTerrainElevation(DoubleBinaryOperator elevationByLatLon) {
    terrain = elevationByLatLon;
  }

  /** Moves the camera, then tells the map-moved listeners. */
  void moveTo(GeoPoint center, double mapScale, boolean animate) {
    centerLatitude = center.getLatitude();
    centerLongitude = center.getLongitude();
    scale = mapScale;
    dispatchMapMoved(animate);
  }

  /** Turns the camera so that {@code bearing} is at the top, then tells the map-moved listeners. */
  void rotateTo(double bearing, boolean animate) {
    rotation = ((bearing % 360.0) + 360.0) % 360.0;
    dispatchMapMoved(animate);
  }

  /** Ground metres per screen pixel at the current scale. */
  private double resolution() {
    return METERS_PER_INCH / (scale * dpi());
  }

  private double dpi() {
    return getResources().getDisplayMetrics().densityDpi;
  }
}
