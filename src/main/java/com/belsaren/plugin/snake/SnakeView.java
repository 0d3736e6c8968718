/*
 * An Android view that hosts a SnakeGame, scales its pixel settings by screen density, and drives
 * it with a frame loop. The loop is posted with postOnAnimation while running. Each frame, krok
 * lets the listener add bonuses, steps the game by the elapsed time, and reports food, bonus and
 * death events. Steering comes only from turnLeft/turnRight, and food comes from setFood. onDraw
 * strokes the trail twice, as outline and then body, and draws the head with eyes on top.
 */
package com.belsaren.plugin.snake;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belsaren.plugin.snake.game.SnakeGame;

/**
 * Widok weza: glowa + cialo rysowane ze sladu. Sterowanie z zewnatrz
 * przez {@link #turnLeft(boolean)}/{@link #turnRight(boolean)}.
 */
public final class SnakeView extends View {

    /**
     * Zdarzenia z petli gry: zjedzenie jedzenia, zjedzenie bonusu i smierc,
     * ktora konczy przejazd.
     */
    public interface Listener {
        void onFoodEaten(int score);

        /** Zjedzono bonus {@code id} — punkt juz policzony w logice weza. */
        void onBonusEaten(int id, int score);

        void onDied(int score);

        /** Co klatka, przed ruchem; gospodarz moze tu dosypac bonusy. */
        void onFeedBonuses(SnakeGame game);
    }

    /**
     * The config is mutated in place by init, so the density scaling is applied once, at
     * construction.
     */
    private final SnakeGame game = new SnakeGame(new SnakeGame.Config());

    private final Paint cialoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint obwodkaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint okoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path sciezka = new Path();

    private Listener listener;
    private float density = 1;
    private boolean running;
    /**
     * Zero marks the first frame after start(), which gives a zero time step.
     */
    private long lastNanos;

    private final Runnable klatka = new Runnable() {
        @Override
        public void run() {
            // Guards a frame that was already dispatched when stop() ran.
            if (!running) {
                return;
            }
            long now = System.nanoTime();
            // For example, 16,666,667 ns between frames gives about 0.0167 s; the game clamps
            // larger gaps to maxStepSeconds.
            float dt = lastNanos == 0 ? 0f : (now - lastNanos) / 1_000_000_000f;
            lastNanos = now;
            krok(dt);
            invalidate();
            postOnAnimation(this);
        }
    };

    public SnakeView(Context context) {
        super(context);
        init(context);
    }

    public SnakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        SnakeGame.Config c = game.config();
        // Only lengths and speeds are scaled; at density 2, speed 230 becomes 460 px/s. Turn rates
        // and times stay as they are.
        c.speed *= density;
        c.bodyWidth *= density;
        c.collisionRadius *= density;
        c.startLength *= density;
        c.growthPerFood *= density;
        c.pointSpacing *= density;
        c.neckImmunity *= density;
        c.foodRadius *= density;

        cialoPaint.setStyle(Paint.Style.STROKE);
        cialoPaint.setStrokeCap(Paint.Cap.ROUND);
        cialoPaint.setStrokeJoin(Paint.Join.ROUND);
        cialoPaint.setColor(Color.parseColor("#8BC34A"));
        cialoPaint.setStrokeWidth(c.bodyWidth);

        obwodkaPaint.setStyle(Paint.Style.STROKE);
        obwodkaPaint.setStrokeCap(Paint.Cap.ROUND);
        obwodkaPaint.setStrokeJoin(Paint.Join.ROUND);
        obwodkaPaint.setColor(Color.parseColor("#33691E"));
        // The outline is 4 dp wider and drawn under the body, which leaves a 2 dp rim on each
        // side.
        obwodkaPaint.setStrokeWidth(c.bodyWidth + 4 * density);

        glowaPaint.setColor(Color.parseColor("#AED581"));
        okoPaint.setColor(Color.parseColor("#1B1B1B"));
    }

    public SnakeGame game() {
        return game;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public void setFood(PointF p) {
        if (p == null) {
            game.clearFood();
        } else {
            game.setFood(p.x, p.y);
        }
    }

    public void turnLeft(boolean on) {
        // Releasing either side sets NONE whichever turn is active, and any change restarts the
        // turn-rate ramp in the game.
        game.setTurn(on ? SnakeGame.Turn.LEFT : SnakeGame.Turn.NONE);
    }

    public void turnRight(boolean on) {
        game.setTurn(on ? SnakeGame.Turn.RIGHT : SnakeGame.Turn.NONE);
    }

    public void newGame() {
        // Before layout the size is 0, and the game clamps each bound to at least 1.
        game.reset(getWidth(), getHeight());
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Makes the first frame's step a no-op, so a long pause is not counted as travel.
        lastNanos = 0;
        postOnAnimation(klatka);
    }

    public void stop() {
        running = false;
        removeCallbacks(klatka);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The trail is empty only before the first reset, so the first size creates a centred
        // snake. Later resizes keep the body and only wrap the head into the new bounds.
        if (game.trailSize() == 0) {
            game.reset(w, h);
        } else {
            game.setBounds(w, h);
        }
    }

    /** Pochlania wszystkie dotkniecia. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches are swallowed; steering must come through turnLeft/turnRight.
        return true;
    }

    private void krok(float dt) {
        // Runs before step, so a bonus added here can be eaten in the same frame.
        if (listener != null) {
            listener.onFeedBonuses(game);
        }
        SnakeGame.Step s = game.step(dt);
        if (s.ateFood && listener != null) {
            listener.onFoodEaten(game.score());
        }
        // Food and bonus events can both fire in one step, and each carries the score after that
        // step.
        if (s.eatenBonusId != SnakeGame.NO_BONUS && listener != null) {
            listener.onBonusEaten(s.eatenBonusId, game.score());
        }
        if (s.died) {
            // Stopping first means the listener sees a stopped view and may call newGame and
            // start.
            stop();
            if (listener != null) {
                listener.onDied(game.score());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (game.trailSize() < 2) {
            return;
        }

        sciezka.reset();
        boolean started = false;
        for (SnakeGame.TrailPoint p : game.trail()) {
            // A jump node starts a new subpath, so no line is drawn across the screen after the
            // head wraps.
            if (!started || p.jump) {
                sciezka.moveTo(p.x, p.y);
                started = true;
            } else {
                sciezka.lineTo(p.x, p.y);
            }
        }
        // The head lies ahead of the newest node, so this closes the gap to it.
        sciezka.lineTo(game.headX(), game.headY());

        canvas.drawPath(sciezka, obwodkaPaint);
        canvas.drawPath(sciezka, cialoPaint);

        rysujGlowe(canvas);
    }

    private void rysujGlowe(Canvas canvas) {
        // For example, bodyWidth 44 gives r 31.68 and eye radius about 7.6.
        float r = game.config().bodyWidth * 0.72f;
        float hx = game.headX();
        float hy = game.headY();
        canvas.drawCircle(hx, hy, r, glowaPaint);

        double a = Math.toRadians(game.headingDeg());
        float fx = (float) Math.cos(a);
        float fy = (float) Math.sin(a);
        // (px, py) is the heading rotated by 90 degrees. The eyes sit 0.35r forward and 0.42r to
        // each side of the centre.
        float px = -fy;
        float py = fx;
        float oko = r * 0.24f;
        float oX = hx + fx * (r * 0.35f);
        float oY = hy + fy * (r * 0.35f);
        canvas.drawCircle(oX + px * (r * 0.42f), oY + py * (r * 0.42f), oko, okoPaint);
        canvas.drawCircle(oX - px * (r * 0.42f), oY - py * (r * 0.42f), oko, okoPaint);
    }
}
