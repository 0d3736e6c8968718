package com.belsaren.plugin.snake;

import android.graphics.PointF;

import com.atakmap.android.maps.MapGroup;
import com.atakmap.android.maps.MapItem;
import com.atakmap.android.maps.MapView;
import com.atakmap.android.maps.Marker;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.belsaren.plugin.snake.game.SnakeGame;

import java.util.ArrayList;
import java.util.List;

/**
 * Markery z kadru mapy, które wąż może zjadać.
 *
 * Zjedzone markery są chowane do końca gry, po przegranej lub wyjściu
 * wszystkie wracają na mapę. Własny marker gracza jest pomijany.
 */
final class EdibleMarkers {

  private static final String TAG = "EdibleMarkers";

  /** Najwięcej markerów branych do jednej gry. */
  private static final int LIMIT = 100;

  private final MapView mapView;

  /** Markery biorące udział w grze i flagi, które z nich już zjedzono. */
  private Marker[] markery = new Marker[0];
  private boolean[] zjedzone = new boolean[0];

  EdibleMarkers(MapView mapView) {
    this.mapView = mapView;
  }

  /** Czy element mapy nadaje się do zjedzenia. */
  static boolean isEdibleAt(EdibleMarkers m, MapItem mapItem, Marker self, int w, int h) {
    return m.jadalny(mapItem, self, w, h);
  }

  private boolean jadalny(MapItem mapItem, Marker self, int w, int h) {
    if (!(mapItem instanceof Marker) || mapItem == self) return false;
    Marker m = (Marker) mapItem;
    if (!m.getVisible()) return false;
    // Skips markers in the game's own group, so the food marker is never offered as a bonus.
    if (wGrupieGry(m)) return false;
    // Tylko typy a- i b-m-p-.
    String type = m.getType();
    if (type == null) return false;
    if (!type.startsWith("a-") && !type.startsWith("b-m-p-")) return false;
    return naPlanszy(m, w, h);
  }

  private boolean naPlanszy(Marker m, int w, int h) {
    PointF p = pozycja(m);
    // Bounds are half-open: a marker exactly at x == w or y == h is off the board.
    return p != null && p.x >= 0 && p.x < w && p.y >= 0 && p.y < h;
  }

  private PointF pozycja(Marker m) {
    GeoPoint gp = m.getPoint();
    if (gp != null && gp.isValid()) return mapView.forward(gp);
    return null;
  }

  private boolean wGrupieGry(Marker m) {
    MapGroup group = m.getGroup();
    // Known by the owner mark, not the name: the food may sit in a group with a fallback name.
    return group != null && FoodSpawner.grupaJestNasza(group);
  }

  /** Chowa zjedzony marker na mapie. */
  void eat(int index) {
    // Ignores out-of-range and repeated indexes, so a stale bonus tag from the game cannot hide a
    // marker twice or throw.
    if (index < 0 || index >= markery.length || zjedzone[index]) return;
    zjedzone[index] = true;
    markery[index].setVisible(false);
  }

  /** Przekazuje do gry niezjedzone markery, które są w kadrze. */
  void feed(SnakeGame game, int w, int h) {
    // Bonuses are rebuilt from scratch each call, so markers that left the frame drop out; the
    // bonus tag is the marker's index for eat().
    game.clearBonuses();
    for (int i = 0; i < markery.length; i++) {
      if (zjedzone[i]) continue;
      PointF p = pozycja(markery[i]);
      if (p == null) continue;
      if (p.x < 0 || p.x >= w || p.y < 0 || p.y >= h) continue;
      game.addBonus(i, p.x, p.y);
    }
  }

  /** Ile markerów zostało jeszcze do zjedzenia. */
  int remaining() {
    int n = 0;
    for (int i = 0; i < markery.length; i++) if (!zjedzone[i]) n++;
    return n;
  }

  /** Przywraca na mapę wszystkie zjedzone markery. */
  void restoreAll() {
    for (int i = 0; i < markery.length; i++) {
      if (zjedzone[i]) {
        zjedzone[i] = false;
        markery[i].setVisible(true);
      }
    }
  }

  /** Zbiera jadalne markery widoczne w kadrze z grupy głównej mapy. */
  void snapshot(final int w, final int h) {
    restoreAll();
    final Marker self = mapView.getSelfMarker();
    final List<Marker> found = new ArrayList<>();
    MapGroup rootGroup = mapView.getRootGroup();
    if (rootGroup != null) {
      rootGroup.a(new MapGroup.a() {
        @Override
        public boolean a(MapItem mapItem) {
          // Returning true stops the walk, so at most LIMIT markers are collected; the rest never
          // enter the game.
          if (found.size() >= LIMIT) return true;
          if (isEdibleAt(EdibleMarkers.this, mapItem, self, w, h)) {
            found.add((Marker) mapItem);
          }
          return false;
        }
      });
    }
    // The eaten flags are rebuilt to the same length, so index i in both arrays always refers to
    // one marker.
    markery = found.toArray(new Marker[0]);
    zjedzone = new boolean[markery.length];
    // Reaching exactly LIMIT also logs, since the walk cannot tell whether more markers were left.
    if (markery.length >= LIMIT) {
      Log.w(TAG, "na planszy jest wiecej markerow niz " + LIMIT
          + "; nadwyzka nie bierze udzialu w grze");
    }
  }
}
