package com.belsaren.plugin.snake.game;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Logika weza: plynna glowa + cialo ze sladu za nia. Na krawedziach glowa
 * zawija sie na druga strone. Kolizja tylko z czescia ciala dalsza niz szyja.
 * Bez zaleznosci od Androida.
 */
public final class SnakeGame {

    public static final class Config {
        /** px/s */
        public float speed = 230f;
        /** szybkosc skretu rosnie od min do max podczas trzymania, deg/s */
        public float omegaMin = 55f;
        /**
         * Turn rate rises linearly from omegaMin to omegaMax over rampSeconds of hold; after 0.4 s
         * at defaults it is 55 + 215 × 0.5 = 162.5 deg/s.
         */
        public float omegaMax = 270f;
        /** czas osiagniecia pelnej szybkosci skretu */
        public float rampSeconds = 0.8f;
        /** lekkie stale wicie sie w ruchu */
        public float wiggleAmplitudeDeg = 13f;
        public float wiggleHz = 1.7f;

        public float bodyWidth = 22f;
        /** promien kolizji glowy z wezlem ciala */
        public float collisionRadius = 9f;
        public float startLength = 150f;
        /** ile cialo rosnie za kazde zjedzenie */
        public float growthPerFood = 55f;
        public float pointSpacing = 4f;
        /** ile ciala za glowa nie liczy sie do kolizji */
        public float neckImmunity = 55f;
        public float foodRadius = 30f;
        /** maksymalny krok czasu, np. po chwilowym zamrozeniu */
        public float maxStepSeconds = 0.05f;
    }

    /** Brak zjedzonego bonusu w {@link Step}. */
    public static final int NO_BONUS = -1;

    /**
     * Wynik kroku. Gdy nic sie nie stalo, zwracany jest wspolny obiekt bez zdarzen.
     */
    public static final class Step {
        public final boolean ateFood;
        public final int eatenBonusId;
        public final boolean died;

        Step(boolean ateFood, int eatenBonusId, boolean died) {
            this.ateFood = ateFood;
            this.eatenBonusId = eatenBonusId;
            this.died = died;
        }
    }

    /**
     * Shared result for steps with no events; callers must not expect a new object per step.
     */
    private static final Step NIC = new Step(false, NO_BONUS, false);

    /** Skret gracza jako stan sterowania. */
    public enum Turn { NONE, LEFT, RIGHT }

    /** Wezel sladu. {@code jump} = pierwszy wezel po zawinieciu. */
    public static final class TrailPoint {
        public float x;
        public float y;
        public boolean jump;
        /** odleglosc od poprzedniego wezla */
        float travelFromPrev;

        TrailPoint(float x, float y, boolean jump, float travelFromPrev) {
            this.x = x;
            this.y = y;
            this.jump = jump;
            this.travelFromPrev = travelFromPrev;
        }
    }

    private final Config cfg;
    private final ArrayDeque<TrailPoint> trail = new ArrayDeque<>();

    private float width = 1f;
    private float height = 1f;

    private float headX;
    private float headY;
    private float headingDeg;

    private Turn turn = Turn.NONE;
    private float holdSeconds;
    private float elapsedSeconds;

    private float travelSinceNode;
    private float sumTravel;
    private boolean jumpPending;

    private float targetLength;
    private boolean alive = true;
    private int score;

    // jedzenie ustawiane z zewnatrz
    private boolean hasFood;
    private float foodX;
    private float foodY;
    // bonusy jako tablice rownolegle
    private int bonusCount;
    /**
     * Parallel arrays indexed together; bonusCount is the number of valid entries, and order is
     * not kept on removal.
     */
    private int[] bonusIds = new int[16];
    private float[] bonusX = new float[16];
    private float[] bonusY = new float[16];

    public SnakeGame(Config config) {
        this.cfg = config;
        this.targetLength = config.startLength;
    }

    public void reset(float boundsWidth, float boundsHeight) {
        width = Math.max(1f, boundsWidth);
        height = Math.max(1f, boundsHeight);
        turn = Turn.NONE;
        holdSeconds = 0f;
        elapsedSeconds = 0f;
        score = 0;
        alive = true;
        hasFood = false;
        bonusCount = 0;
        targetLength = cfg.startLength;
        placeHead(width / 2f, height / 2f, 0f);
    }

    /**
     * Stawia glowe z prostym cialem za nia; wezly co pointSpacing.
     */
    public void placeHead(float x, float y, float angleDeg) {
        headX = x;
        headY = y;
        headingDeg = angleDeg;
        travelSinceNode = 0f;
        sumTravel = 0f;
        jumpPending = false;
        trail.clear();
        double rad = Math.toRadians(angleDeg);
        float ux = (float) Math.cos(rad);
        float uy = (float) Math.sin(rad);
        // At least two segments; with startLength 150 and spacing 4 that is ceil(37.5) = 38
        // segments, i.e. 39 nodes.
        int n = Math.max(2, (int) Math.ceil(targetLength / cfg.pointSpacing));
        for (int i = n; i >= 0; i--) {
            float d = i * cfg.pointSpacing;
            TrailPoint p = new TrailPoint(x - ux * d, y - uy * d,
                    false, i == n ? 0f : cfg.pointSpacing);
            trail.addLast(p);
            sumTravel += p.travelFromPrev;
        }
    }

    public void setBounds(float boundsWidth, float boundsHeight) {
        width = Math.max(1f, boundsWidth);
        height = Math.max(1f, boundsHeight);
        headX = wrap(headX, width);
        headY = wrap(headY, height);
    }

    /** Zmiana skretu zeruje czas trzymania. */
    public void setTurn(Turn value) {
        if (turn != value) {
            turn = value;
            holdSeconds = 0f;
        }
    }

    public Turn turn() {
        return turn;
    }

    // ---- jedzenie ----
    public void setFood(float fx, float fy) {
        foodX = fx;
        foodY = fy;
        hasFood = true;
    }

    public void clearFood() {
        hasFood = false;
    }

    public boolean hasFood() {
        return hasFood;
    }

    public float foodX() {
        return foodX;
    }

    public float foodY() {
        return foodY;
    }

    // ---- bonusy ----
    public void addBonus(int id, float x, float y) {
        if (bonusCount == bonusIds.length) {
            // Capacity doubles when full; it starts at 16, so it is never zero here.
            bonusIds = Arrays.copyOf(bonusIds, bonusCount * 2);
            bonusX = Arrays.copyOf(bonusX, bonusCount * 2);
            bonusY = Arrays.copyOf(bonusY, bonusCount * 2);
        }
        bonusIds[bonusCount] = id;
        bonusX[bonusCount] = x;
        bonusY[bonusCount] = y;
        bonusCount++;
    }

    /** Usuwa bonus (wywolywane przez {@link #step(float)} po zjedzeniu). */
    private void usunBonus(int i) {
        bonusCount--;
        // Swap-remove: the last entry fills slot i, which changes the indices seen by bonusPosX/Y.
        bonusIds[i] = bonusIds[bonusCount];
        bonusX[i] = bonusX[bonusCount];
        bonusY[i] = bonusY[bonusCount];
    }

    public int bonusCount() {
        return bonusCount;
    }

    public float bonusPosX(int i) {
        return bonusX[i];
    }

    public float bonusPosY(int i) {
        return bonusY[i];
    }

    public void clearBonuses() {
        bonusCount = 0;
    }

    /** +1 do wyniku i +dlugosc ciala */
    public void grow() {
        score++;
        targetLength += cfg.growthPerFood;
    }

    /**
     * Jeden krok symulacji o {@code dtSeconds}.
     */
    public Step step(float dtSeconds) {
        if (!alive) {
            return NIC;
        }
        // Negative dt is treated as 0 and large dt is capped so one step never jumps far, e.g. at
        // speed 230 a capped step moves at most 11.5 px.
        float dt = Math.min(Math.max(dtSeconds, 0f), cfg.maxStepSeconds);
        if (dt <= 0f) {
            return NIC;
        }
        elapsedSeconds += dt;

        if (turn != Turn.NONE) {
            // A rampSeconds of zero or less means full turn speed at once and avoids dividing by
            // zero.
            float ramp = cfg.rampSeconds <= 0f ? 1f : Math.min(1f, holdSeconds / cfg.rampSeconds);
            float omega = cfg.omegaMin + (cfg.omegaMax - cfg.omegaMin) * ramp;
            // With screen y pointing down, a negative angle turns the heading counter-clockwise on
            // screen.
            headingDeg += (turn == Turn.LEFT ? -omega : omega) * dt;
            holdSeconds += dt;
        }

        // The wiggle changes only the direction of motion; headingDeg itself keeps the player's
        // steering.
        float effectiveDeg = headingDeg + cfg.wiggleAmplitudeDeg
                * (float) Math.sin(2.0 * Math.PI * cfg.wiggleHz * elapsedSeconds);
        double rad = Math.toRadians(effectiveDeg);
        float ux = (float) Math.cos(rad);
        float uy = (float) Math.sin(rad);

        float d = cfg.speed * dt;
        float prevX = headX;
        float prevY = headY;
        headX += ux * d;
        headY += uy * d;
        travelSinceNode += d;

        // glowa wyszla poza krawedz: zawijamy na druga strone
        if (headX < 0f || headX >= width || headY < 0f || headY >= height) {
            // domknij bieg tuz przed krawedzia
            float eps = 0.999f;
            // The last node before the edge sits at 99.9% of this step's move, so it stays just
            // inside the old side.
            float bx = prevX + ux * d * eps;
            float by = prevY + uy * d * eps;
            appendNode(bx, by, false, travelSinceNode);
            headX = wrap(headX, width);
            headY = wrap(headY, height);
            jumpPending = true;
            // pierwszy wezel po drugiej stronie
            appendNode(headX, headY, true, 0f);
        } else if (travelSinceNode >= cfg.pointSpacing) {
            // jumpPending is always false here, because appendNode clears it straight after the
            // wrap sets it.
            appendNode(headX, headY, jumpPending, travelSinceNode);
        }

        trim();

        boolean ateFood = false;
        if (hasFood && dist(headX, headY, foodX, foodY) <= cfg.foodRadius) {
            hasFood = false;
            grow();
            ateFood = true;
        }
        int eatenBonusId = NO_BONUS;
        for (int i = 0; i < bonusCount; i++) {
            if (dist(headX, headY, bonusX[i], bonusY[i]) <= cfg.foodRadius) {
                eatenBonusId = bonusIds[i];
                usunBonus(i);
                grow();
                // At most one bonus is eaten per step; another overlapping bonus is checked on the
                // next step.
                break; // najwyzej jeden bonus na krok
            }
        }

        boolean died = uderzylWSiebie();
        if (died) {
            alive = false;
        }

        return (died || ateFood || eatenBonusId != NO_BONUS)
                ? new Step(ateFood, eatenBonusId, died)
                : NIC;
    }

    private void appendNode(float x, float y, boolean withJump, float fromPrev) {
        trail.addLast(new TrailPoint(x, y, withJump, fromPrev));
        sumTravel += fromPrev;
        // Resets the distance measured since the last node, which the collision walk uses as the
        // head's starting offset.
        travelSinceNode = 0f;
        jumpPending = false;
    }

    private void trim() {
        // usuwa najstarsze wezly, az cialo nie przekracza dlugosci docelowej
        while (bodyLength() > targetLength && trail.size() > 2) {
            trail.pollFirst();
            TrailPoint next = trail.peekFirst();
            if (next == null) {
                break;
            }
            sumTravel -= next.travelFromPrev;
            // The new oldest node has no predecessor, so its segment is dropped from sumTravel and
            // zeroed to keep sumTravel equal to the sum of travelFromPrev.
            next.travelFromPrev = 0f;
        }
    }

    /**
     * Kolizja glowy z wezlami ciala lezacymi dalej niz neckImmunity od glowy.
     */
    private boolean uderzylWSiebie() {
        // Walks from the newest node toward the tail, adding up distance along the body; nodes
        // nearer than neckImmunity are skipped so the neck never counts as a hit.
        float behind = travelSinceNode;
        Iterator<TrailPoint> iterator = trail.descendingIterator();
        while (iterator.hasNext()) {
            TrailPoint p = iterator.next();
            if (behind >= cfg.neckImmunity
                    && dist(headX, headY, p.x, p.y) <= cfg.collisionRadius) {
                return true;
            }
            behind += p.travelFromPrev;
        }
        return false;
    }

    // ---- odczyt dla widoku / hosta ----

    public float headX() {
        return headX;
    }

    public float headY() {
        return headY;
    }

    public float headingDeg() {
        return headingDeg;
    }

    /** dlugosc ciala: suma odcinkow plus odcinek od ostatniego wezla do glowy */
    public float bodyLength() {
        TrailPoint newest = trail.peekLast();
        // Adds the straight distance from the newest node to the head, which is not yet part of
        // sumTravel.
        float headGap = newest == null ? 0f : dist(headX, headY, newest.x, newest.y);
        return sumTravel + headGap;
    }

    /** cel dlugosci (rosnie z kazdym zjedzeniem) */
    public float targetLength() {
        return targetLength;
    }

    public int score() {
        return score;
    }

    public boolean isAlive() {
        return alive;
    }

    public Iterable<TrailPoint> trail() {
        return trail;
    }

    public int trailSize() {
        return trail.size();
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public Config config() {
        return cfg;
    }

    private static float wrap(float value, float max) {
        // Java % keeps the sign of value, so a negative result is shifted up: wrap(-3, 100) gives
        // 97.
        float m = value % max;
        return m < 0f ? m + max : m;
    }

    private static float dist(float ax, float ay, float bx, float by) {
        float dx = ax - bx;
        float dy = ay - by;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
