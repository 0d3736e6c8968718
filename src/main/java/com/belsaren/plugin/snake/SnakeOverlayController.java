/*
 * Runs the snake game as a view laid over the map and keeps the map in step with it. start finds
 * the map container, builds the overlay once, saves the current view, zooms in, attaches the
 * overlay and posts the first round so the board has its laid-out size. While the game runs,
 * SnakeView calls back through the Listener methods: eaten food respawns, each feed tick
 * re-targets the food marker and passes the edible map markers in as bonuses, and eaten bonuses
 * hide their markers. stopGame undoes all of this in a fixed order; the running flag gates start,
 * stop, dispose and the layout retry.
 */
package com.belsaren.plugin.snake;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atak.plugins.impl.PluginLayoutInflater;
import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.coords.GeoPointMetaData;
import com.belsaren.plugin.R;
import com.belsaren.plugin.snake.game.SnakeGame;

/**
 * Tryb gry jako nakładka na mapę.
 *
 * Przy starcie zapamiętuje kadr mapy, przybliża ją na czas gry i dokłada
 * nakładkę do kontenera mapy; przy wyjściu zdejmuje nakładkę i przywraca kadr.
 */
public final class SnakeOverlayController implements SnakeView.Listener {

  /** Rozdzielczość mapy na czas gry. */
  private static final double GAME_GSD = 1.2; // m/px

  private static final String TAG = "BelsaRen.Snake";

  private final Context pluginContext;
  private final MapView mapView;
  private final Runnable onExit;

  private RelativeLayout mapParent;
  private View overlay;
  private SnakeView snakeView;
  private TextView scoreView;
  private View gameOverPanel;
  private TextView gameOverText;

  /**
   * Both helpers are created lazily in nowaRozgrywka; food is dropped in stopGame and rebuilt next
   * round, while mapMarkers is kept.
   */
  private FoodSpawner food;
  private EdibleMarkers mapMarkers;
  private boolean running;

  /** Kadr mapy sprzed gry, przywracany po wyjściu z nakładki. */
  private GeoPoint savedCenter;
  /**
   * Stays 0 until the first start; przywrocMape treats 0 or less as "nothing to restore".
   */
  private double savedScale;

  /**
   * onExit runs only when the game ends through stop, not through dispose.
   */
  public SnakeOverlayController(Context pluginContext, MapView mapView, Runnable onExit) {
    this.pluginContext = pluginContext;
    this.mapView = mapView;
    this.onExit = onExit;
  }

  public boolean isRunning() {
    return running;
  }

  /** Włącza nakładkę i rozpoczyna grę. */
  public void start() {
    if (running) return;

    // The container is looked up once and reused on later starts.
    if (mapParent == null) {
      mapParent = znajdzKontenerMapy(mapView);
    }
    // Without a container the method returns before any state changes, so running stays false.
    if (mapParent == null) {
      Toast.makeText(mapView.getContext(),
          pluginContext.getString(R.string.snake_no_map_parent),
          Toast.LENGTH_LONG).show();
      return;
    }

    // The overlay and its child views are built once and reused; if inflation fails, start aborts
    // here.
    if (overlay == null && !zbudujNakladke()) {
      return;
    }

    // Saving must come before zooming, or the restored view would be the game zoom.
    zapamietajMape();
    przyblizNaGre();

    // Nakładka przykrywa całą mapę.
    mapParent.addView(overlay, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    // Set before the posted round so the layout retry in nowaRozgrywka sees running as true.
    running = true;

    // Rozmiar planszy jest znany dopiero po layoucie.
    overlay.post(new Runnable() {
      @Override
      public void run() {
        nowaRozgrywka();
      }
    });
  }

  /** Zamyka nakładkę i oddaje mapę w stanie sprzed gry. */
  public void stop() {
    if (!running) return;
    stopGame(true);
  }

  /**
   * Steps run in order: stop the view, return eaten markers, drop the food and its group, detach
   * the overlay, restore the map, and only when uprzejmie is true notify onExit.
   */
  private void stopGame(boolean uprzejmie) {
    running = false;
    if (snakeView != null) snakeView.stop();
    // Zjedzone markery wracają na mapę.
    if (mapMarkers != null) mapMarkers.restoreAll();
    if (food != null) {
      food.dispose();
      food = null;
    }
    // Removes the overlay only if it is still attached to the container it was added to.
    if (overlay != null && overlay.getParent() == mapParent) {
      mapParent.removeView(overlay);
    }
    przywrocMape();
    if (uprzejmie && onExit != null) onExit.run();
  }

  /** Sprzątanie bez wywołania onExit. */
  public void dispose() {
    if (running) stopGame(false);
  }

  // --- aktualizacja partii i celu ---

  private void nowaRozgrywka() {
    // A zero size means layout has not happened yet; the method reposts itself each pass and gives
    // up once running turns false.
    if (snakeView.getWidth() <= 0 || snakeView.getHeight() <= 0) {
      // Layout jeszcze nie gotowy, ponowna próba w następnym przebiegu.
      snakeView.post(new Runnable() {
        @Override
        public void run() {
          if (running) nowaRozgrywka();
        }
      });
      return;
    }
    if (food == null) {
      food = new FoodSpawner(mapView);
    }
    if (mapMarkers == null) {
      mapMarkers = new EdibleMarkers(mapView);
    }
    // Jedzenie z poprzedniej gry znika.
    food.remove();
    // The game-over panel is hidden because this method also starts a replay from that panel.
    gameOverPanel.setVisibility(View.GONE);
    snakeView.newGame();
    // The snapshot is taken at the board's pixel size; it first restores earlier eaten markers,
    // then collects up to 100 edible ones.
    mapMarkers.snapshot(snakeView.getWidth(), snakeView.getHeight());
    pokazPunktacje(0);
    // Food is placed after newGame so spawn avoids the new head position, not the old one.
    postawJedzenie();
    snakeView.start();
  }

  /**
   * The food is a geo-placed marker, so its screen position is recomputed each tick; a marker at x
   * = 1100 on a 1080-pixel-wide board counts as off-board and is replaced.
   */
  private void odswiezCel(SnakeGame game) {
    // Cel gry idzie za markerem, dopóki ten jest w kadrze; inaczej stawiam nowe jedzenie.
    if (food == null) return;
    PointF p = food.screenPosition();
    if (p == null || p.x < 0 || p.x >= snakeView.getWidth()
        || p.y < 0 || p.y >= snakeView.getHeight()) {
      postawJedzenie();
      return;
    }
    game.setFood(p.x, p.y);
  }

  /** Przycisk skrętu: skręt trwa, dopóki przycisk jest wciśnięty. */
  private void podepnijGuzikSkretu(Button przycisk, final boolean lewy) {
    przycisk.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent e) {
        boolean wCisniety;
        // Down and pointer-down start the turn; up, pointer-up and cancel end it, so a cancelled
        // gesture cannot leave the snake turning.
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_POINTER_DOWN:
            wCisniety = true;
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_POINTER_UP:
          case MotionEvent.ACTION_CANCEL:
            wCisniety = false;
            break;
          default:
            // Other actions such as moves are consumed without changing the turn state, keeping
            // the touch stream on this button.
            return true;
        }
        if (lewy) {
          snakeView.turnLeft(wCisniety);
        } else {
          snakeView.turnRight(wCisniety);
        }
        // The pressed state mirrors the turn state so the button looks held while turning.
        v.setPressed(wCisniety);
        return true;
      }
    });
  }

  private void pokazPunktacje(int score) {
    scoreView.setText(pluginContext.getString(R.string.snake_score, score));
  }

  /**
   * spawn returns null when it cannot place food; that null is passed on to the view unchanged.
   */
  private void postawJedzenie() {
    PointF food = this.food.spawn(snakeView.getWidth(), snakeView.getHeight(),
        snakeView.game().headX(), snakeView.game().headY());
    snakeView.setFood(food);
  }

  /**
   * Zooms around the saved center to the scale matching GAME_GSD; with no valid saved center the
   * map keeps its current view.
   */
  private void przyblizNaGre() {
    if (savedCenter == null || !savedCenter.isValid()) return;
    mapView.getMapController().panZoomTo(savedCenter,
        mapView.mapResolutionAsMapScale(GAME_GSD), false);
  }

  /** Przywraca kadr zapamiętany przy starcie. */
  private void przywrocMape() {
    // Clearing savedCenter makes a second call do nothing; savedScale is left as it is.
    if (savedCenter == null || !savedCenter.isValid() || savedScale <= 0) return;
    mapView.getMapController().panZoomTo(savedCenter, savedScale, false);
    savedCenter = null;
  }

  private void zapamietajMape() {
    GeoPointMetaData center = mapView.getCenterPoint();
    // A null center leaves savedCenter null, which makes both zooming in and restoring skip.
    savedCenter = center == null ? null : center.get();
    savedScale = mapView.getMapScale();
  }

  // --- budowanie widoku ---

  private boolean zbudujNakladke() {
    // Not attached to the parent here; start adds it later with full-size layout params.
    overlay = PluginLayoutInflater.inflate(pluginContext, R.layout.snake_overlay, mapParent, false);
    if (overlay == null) {
      Log.w(TAG, "nie udalo sie rozwinac nakladki");
      return false;
    }

    snakeView = overlay.findViewById(R.id.snake_view);
    scoreView = overlay.findViewById(R.id.snake_score);
    gameOverPanel = overlay.findViewById(R.id.snake_gameover);
    gameOverText = overlay.findViewById(R.id.snake_gameover_text);
    snakeView.setListener(this);

    podepnijGuzikSkretu((Button) overlay.findViewById(R.id.snake_left), true);
    podepnijGuzikSkretu((Button) overlay.findViewById(R.id.snake_right), false);
    overlay.findViewById(R.id.snake_exit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        stop();
      }
    });
    // A replay keeps the game zoom and the view saved at start, since start is not called again.
    overlay.findViewById(R.id.snake_again).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Nowa gra z ekranu przegranej, mapa zostaje w kadrze gry.
        nowaRozgrywka();
      }
    });
    return true;
  }

  /**
   * Kontener mapy w drzewie widoków. Lookup po nazwie, bez stałych referencji
   * -- nie chcę hardkodować wewnętrznego layoutu ATAKa.
   */
  private RelativeLayout znajdzKontenerMapy(MapView mapView) {
    Context c = mapView.getContext();
    if (!(c instanceof Activity)) {
      Log.w(TAG, "kontekst mapy nie jest aktywnoscia, nakladka nie ma gdzie usiasc");
      return null;
    }
    // getIdentifier returns 0 when no such id exists, which falls through to the warning.
    int id = c.getResources().getIdentifier("map_parent", "id", c.getPackageName());
    if (id != 0) {
      View v = ((Activity) c).findViewById(id);
      if (v instanceof RelativeLayout) return (RelativeLayout) v;
    }
    Log.w(TAG, "nie znalazlem kontenera mapy map_parent");
    return null;
  }

  // --- SnakeView.Listener ---

  @Override
  public void onFoodEaten(int score) {
    pokazPunktacje(score);
    postawJedzenie();
  }

  @Override
  public void onFeedBonuses(SnakeGame game) {
    // The target is refreshed first, then feed clears and rebuilds the bonus list from the markers
    // still in frame.
    odswiezCel(game);
    if (mapMarkers != null) mapMarkers.feed(game, snakeView.getWidth(), snakeView.getHeight());
  }

  @Override
  public void onBonusEaten(int tag, int score) {
    // The tag is the snapshot index that feed passed in; eat ignores out-of-range or already eaten
    // indices.
    if (mapMarkers != null) mapMarkers.eat(tag);
    pokazPunktacje(score);
  }

  @Override
  public void onDied(int score) {
    // Zjedzone markery wracają na mapę od razu po przegranej.
    if (mapMarkers != null) mapMarkers.restoreAll();
    gameOverText.setText(
        pluginContext.getString(R.string.snake_gameover)
            + "\n" + pluginContext.getString(R.string.snake_gameover_score, score));
    // The game stays stopped behind this panel until the player picks replay or exit.
    gameOverPanel.setVisibility(View.VISIBLE);
  }
}
