package com.belsaren.plugin.snake;

import android.graphics.PointF;

import com.atakmap.android.maps.MapGroup;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.Marker;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.coords.GeoPointMetaData;

import java.util.Random;
import java.util.UUID;

/**
 * Stawia na mapie marker z jedzeniem w losowym miejscu kadru, w grupie
 * "Snike". Grupa jest oznaczana metadaną właściciela i usuwana tylko wtedy,
 * gdy należy do wtyczki.
 */
final class FoodSpawner {

  static final String GROUP_NAME = "Snike";

  /** Metadane wskazujące właściciela grupy. */
  private static final String KLUCZ_WLASCICIELA = "belsaren_owner";
  private static final String WARTOSC_WLASCICIELA = "belsaren_plugin";

  /** Odstęp jedzenia od krawędzi ekranu w pikselach. */
  private static final float MARGIN_PX = 120f;

  private final MapView mapView;
  private final Random random = new Random();

  /** Grupa markerów gry, tworzona przy pierwszym użyciu. */
  private MapGroup group;
  /** Obecny marker z jedzeniem. */
  private Marker current;
  private GeoPoint currentPoint;

  FoodSpawner(MapView mapView) {
    this.mapView = mapView;
  }

  /**
   * Znajduje lub tworzy grupę gry w drzewie mapy.
   *
   * Istniejąca grupa "Snike" jest używana tylko, jeśli ma metadaną
   * {@link #KLUCZ_WLASCICIELA} tej wtyczki; w przeciwnym razie powstaje
   * własna grupa pod zapasową nazwą.
   */
  private MapGroup group() {
    if (group == null) {
      MapGroup root = mapView.getRootGroup();
      // An existing group with this name may belong to someone else; it is reused only when its
      // owner metadata matches.
      MapGroup existing = root.c(GROUP_NAME);
      SnakeGroupOwnership.Decyzja decyzja = SnakeGroupOwnership.decyduj(
          existing != null,
          existing != null && grupaJestNasza(existing));
      switch (decyzja) {
        case UZYJ_ZNALEZIONEJ:
          group = existing;
          break;
        case UTWORZ_WLASNA:
          group = utworzWlasnaGrupe(root, GROUP_NAME);
          break;
        case UTWORZ_POD_INNA_NAZWA:
          // A random suffix keeps the fallback group from clashing with the foreign group of the
          // same name.
          group = utworzWlasnaGrupe(root, SnakeGroupOwnership.nazwaZapasowa(
              GROUP_NAME, UUID.randomUUID().toString()));
          break;
      }
    }
    return group;
  }

  static boolean grupaJestNasza(MapGroup ownGroup) {
    return WARTOSC_WLASCICIELA.equals(
        ownGroup.getMetaString(KLUCZ_WLASCICIELA, null));
  }

  private static MapGroup utworzWlasnaGrupe(MapGroup parent, String name) {
    MapGroup created = parent.a(name);
    created.setMetaString(KLUCZ_WLASCICIELA, WARTOSC_WLASCICIELA);
    return created;
  }

  /**
   * Usuwa obecny marker, a grupę gry czyści i odpina od mapy tylko wtedy,
   * gdy należy do wtyczki.
   */
  void dispose() {
    remove();
    if (group != null) {
      // A group created by anyone else is only forgotten here, never cleared or detached from the
      // map.
      if (SnakeGroupOwnership.wolnoUsunac(grupaJestNasza(group))) {
        group.a();
        MapGroup root = mapView.getRootGroup();
        if (root != null) root.b(group);
      }
      // Cleared even when not removed, so the next group() call looks the group up again.
      group = null;
    }
  }

  /** Usuwa obecny marker z jedzeniem. */
  void remove() {
    if (current != null) {
      current.removeFromGroup();
      current = null;
      currentPoint = null;
    }
  }

  /** Pozycja jedzenia na ekranie albo null, gdy go nie ma. */
  PointF screenPosition() {
    return currentPoint == null ? null : mapView.forward(currentPoint);
  }

  /**
   * Stawia jedzenie w losowym miejscu kadru, z marginesem od krawędzi i w miarę
   * możliwości z dala od głowy węża.
   *
   * Zwraca pozycję ekranową nowego markera albo null, gdy nie udało się go postawić.
   */
  PointF spawn(int w, int h, float headX, float headY) {
    if (w <= 0 || h <= 0) return null;

    // Food should land at least a quarter of the shorter screen side from the head; for 1080x1920
    // that is 270 px.
    float minDist = Math.min(w, h) * 0.25f;
    float x = 0, y = 0;
    // After 16 misses the last random point is kept even if it is close to the head.
    for (int attempt = 0; attempt < 16; attempt++) {
      // Math.max(1, ...) keeps the range positive on screens narrower than two margins; x is then
      // MARGIN_PX plus at most 1.
      x = MARGIN_PX + random.nextFloat() * Math.max(1, w - 2 * MARGIN_PX);
      y = MARGIN_PX + random.nextFloat() * Math.max(1, h - 2 * MARGIN_PX);
      float dx = x - headX;
      float dy = y - headY;
      if (dx * dx + dy * dy >= minDist * minDist) break;
    }

    GeoPointMetaData gpm = mapView.inverse(x, y);
    // The old food stays in place if the screen point does not map to a valid geo point.
    if (gpm == null || gpm.get() == null || !gpm.get().isValid()) return null;
    remove();
    currentPoint = gpm.get();

    current = new Marker(currentPoint,
        UUID.randomUUID().toString());
    current.setType("a-h-G");
    current.setTitle("Kęs " + (1 + random.nextInt(999)));
    current.setMetaBoolean("nevercot", true);
    current.setMetaBoolean("addToObjList", false);
    current.setMetaBoolean("removable", false);

    group().d(current);
    return new PointF(x, y);
  }
}
