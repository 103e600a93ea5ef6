/*
 * Runs the game's 2D side as one Android View: it advances the simulation, routes touch and tilt
 * input, draws every menu, HUD and overlay straight onto the Canvas, and receives World effect
 * callbacks. frame(dt) drives step(), which updates the World, checks missions and switches
 * screens on death, finish or a pending update. onDraw renders the current screen under lock;
 * drawing registers buttons through ui, and onTouchEvent hit-tests them and dispatches to
 * onButton, which changes save, store or the run. The fields screen, world and save are shared by
 * these paths, and go() is the single place that changes the screen. Effect callbacks fill ring
 * buffers, each indexed by an ever-growing sequence counter modulo its size.
 */
package de.raltevik.wasteland;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Spielansicht und Spielverwaltung in einem: Menues, HUD und Overlays werden
 * direkt auf den Canvas gezeichnet. Zeichnen, Eingaben und Takt laufen unter
 * {@link #lock}.
 */
public final class GameView extends View implements SensorEventListener,
        World.Fx, Cloud.Host, Store.Host {

    // Screens
    static final int S_MENU = 0, S_GAME = 1, S_PAUSE = 2, S_OVER = 3,
            S_SHOP = 4, S_MISSIONS = 5, S_CRATE = 6, S_SETTINGS = 7,
            S_SHOT = 8, S_WIN = 9, S_LB = 10, S_UPDATE = 11, S_STORE = 12;

    // Button ids (>= 0; -1 = kein Treffer / kein Button)
    static final int B_PLAY = 1, B_SHOP = 2, B_MISSIONS = 3, B_SETTINGS = 4,
            B_BACK = 5, B_PAUSE = 6, B_RESUME = 7, B_QUIT = 8, B_RETRY = 9,
            B_REVIVE = 10, B_MENU = 11,
            B_PW0 = 20, B_TAB0 = 30, B_CAR0 = 40, B_UPG0 = 50, B_BUYPW0 = 60,
            B_CLAIM0 = 70, B_CRATE0 = 80, B_CRATEDONE = 85,
            B_SOUND = 91, B_CALIB = 92, B_CHECKUPD = 93, B_INSTALL = 94,
            B_ALLOWUPD = 95, B_ENDLESS = 96, B_NEXT = 97, B_GARAGE = 98,
            B_TUNE0 = 100,
            B_LB = 110, B_LBTAB0 = 111, B_NAME = 113, B_HAPTICS = 114,
            B_GPREV = 115, B_GNEXT = 116, B_UPDRETRY = 117,
            B_TILT0 = 88,
            B_STORE = 130, B_LINK = 131,
            B_BUY0 = 140,
            // Vorschaubilder im Garagen-Raster, eines pro Rasterplatz
            B_GTHUMB0 = 120;

    // Mindestabstand zwischen zwei Update-Pruefungen
    private static final long RECHECK_MS = 10L * 60 * 1000; // 10 Minuten

    // Groessen der Effekt-Ringpuffer
    static final int MAXSPLAT = 16, MAXHIT = 4, MAXBOLT = 16, MAXSPARK = 8,
            MAXDEC = 32, MAXEXP = 4;

    // Physikschritte pro Frame
    static int simSpeed = 1;
    // laengste gemessene Zeichenzeit in ms (nur mit Scene3D.perfLog)
    static double maxDraw;

    /**
     * Hosting activity, used for assets, name and link dialogs, updater calls, install settings
     * and back-gesture handling.
     */
    private final MainActivity act;
    private final Save save;
    private final Sfx sfx;
    private final Haptics haptics;
    private final Ui ui;
    private final Renderer renderer;
    private final Store store;
    private final String verName;
    private final int verCode;

    /**
     * One generator seeds new worlds, run ids and replacement missions.
     */
    private final Random rnd = new Random();
    /**
     * Replaced whole by startRun, toMenu, shotMode and showScreen; between runs it holds a demo
     * world (third constructor argument true) that drives around behind the menus.
     */
    private World world;

    /** Gemeinsamer Lock fuer Zeichnen, Eingaben und Spielzustand. */
    final Object lock = new Object();

    /**
     * Set at the start of render so the helper drawers (titleText, navTile, carTile, hud…) can
     * reach the canvas without a parameter; it only points to a live canvas while render runs.
     */
    private Canvas canvas;            // gerade zu zeichnende Flaeche
    /**
     * Seconds accumulated in step; all pulsing, bobbing and running-arrow animations derive their
     * phase from it.
     */
    private float time;

    /** Projektion aus der 3D-Szene fuer das Overlay */
    void setProjector(Scene3D.Projector p) {
        // Handed to renderer.overlay on every draw; it stays null until the scene supplies one.
        projector = p;
    }

    void setScene(Scene3D s) {
        // Only used to request fresh car previews after tuning or look changes, and every use
        // checks for null first.
        scene3d = s;
    }

    /** Vorschaubilder der Autos aus der Szene */
    void setCarPreviews(Bitmap[] shots) {
        // Runs under lock because carTile and carImage read carPreview while drawing. Only the
        // shorter length is copied: twelve shots fill the ten slots, while four shots replace
        // slots 0–3 and leave the older bitmaps in slots 4–9.
        synchronized (lock) {
            System.arraycopy(shots, 0, carPreview, 0,
                    Math.min(carPreview.length, shots.length));
        }
    }

    /** Hoehe von Statusleiste und Navigationsleiste */
    void setInsets(int top, int bottom) {
        // insetTop shifts headers and HUD rows down; insetBottom feeds bottom(), which most
        // screens lay out upward from.
        synchronized (lock) {
            ui.insetTop = top;
            ui.insetBottom = bottom;
        }
    }

    void overlayCar(float x, float y, float unit100) {
        // Passes the car's screen position and size to the renderer unchanged.
        renderer.setCar(x, y, unit100);
    }

    /** Ein Takt mit der echten Frame-Zeit. */
    void frame(float dt) {
        // Takes no lock itself; it only forwards the real frame time to step.
        step(dt);
    }

    private Scene3D.Projector projector;

    private Scene3D scene3d;

    /**
     * Reused for every preview blit so drawing allocates nothing; the bitmap filter flag smooths
     * the scaled car images.
     */
    private final RectF previewRect = new RectF();
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Navigation
    private int screen = S_MENU;
    /**
     * 0 cars, 1 tuning, 2 extras; any other value shows power-ups (see shopScreen's switch).
     */
    private int shopTab;

    // Rangliste
    private int lbTab;                              // 0 Etappen, 1 Endlos
    /**
     * Stays null until the first load answers. A later load for the other tab keeps the old table
     * on screen, because "Lade …" is drawn only while the table is null.
     */
    private Leaderboard.Table lbTable;
    private boolean lbLoading;
    /**
     * When non-empty it replaces the rank line under the player's own entry; opening the
     * leaderboard with B_LB clears it.
     */
    private String lbMsg = "";
    /**
     * Set to 2 seconds by B_CALIB and counted down in step; the calibrate button reads "Fertig"
     * while it is above zero.
     */
    private float calibMsgT;                        // "kalibriert"-Hinweis
    /**
     * Set to 1 when the chain grows and decays at 4 per second, so the pulse lasts 0.25 s; the
     * chain text scales from 1.05 to 1.4 tiles with it.
     */
    private float chainPop;                         // Kette-Pulsieren

    /**
     * logRun reports start minus current stock as power-ups used, e.g. 3 at the start and 1 now
     * gives 2.
     */
    private final int[] runPw0 = new int[3];        // Power-up-Bestand beim Start
    /**
     * Indexed by catalog index, not display position; ten slots match the ten positions of
     * Data.CAR_ORDER.
     */
    private final Bitmap[] carPreview = new Bitmap[10];

    // Ringpuffer der Effekt-Meldungen aus der World, von der Szene gelesen
    final float[] decX = new float[MAXDEC], decZ = new float[MAXDEC];
    /**
     * decNext is the next slot to overwrite and nDec the count of valid entries, capped at MAXDEC;
     * each new world resets nDec to 0 but keeps decNext.
     */
    int nDec, decNext;
    /**
     * Splat slot i is splatSeq % MAXSPLAT; the counter is never reset here, so it counts every
     * splat ever reported and old slots are overwritten after 16.
     */
    final float[] splatX = new float[MAXSPLAT], splatZ = new float[MAXSPLAT];
    final int[] splatType = new int[MAXSPLAT];
    final boolean[] splatKilled = new boolean[MAXSPLAT];
    int splatSeq;
    /**
     * Explosions, bolts, hits and sparks use the same slot-equals-sequence-modulo-size scheme as
     * the splats.
     */
    final float[] expX = new float[MAXEXP], expZ = new float[MAXEXP];
    int expSeq;
    final float[] boltX = new float[MAXBOLT], boltZ = new float[MAXBOLT];
    int boltSeq;
    /**
     * Only the x position is stored for hits: boom adds its offset to the player's x.
     */
    final float[] hitX = new float[MAXHIT];
    int hitSeq;
    final int[] sparkSide = new int[MAXSPARK];
    int sparkSeq;

    // Eingabe
    private float touchSteer, downX, downY, dragX;
    private boolean dragging;
    /**
     * Event time of the steering finger's down, used for the 400 ms swipe window.
     */
    private long downT;
    /**
     * Allows at most one dodge swipe per steering touch.
     */
    private boolean swiped;
    // Querbeschleunigung vom Sensor
    private volatile float accelX;
    // Lauf-Kontext fuer Log und Belohnungen
    private long runId;
    private float runSec;
    private int runRevives;
    /**
     * True from the start of a run until it is logged as ended; while true, pausing, leaving to
     * the menu or starting a new run logs it as unfinished.
     */
    private boolean runOpen;
    /**
     * Seconds since world.finished turned true; the win screen follows after 2.2 s.
     */
    private float finishT;
    /**
     * Texts of the missions completed during this run, listed on the wreck and win screens.
     */
    private final ArrayList<String> runDone = new ArrayList<>();
    // Zielscreen
    private int winStars, winBonus;
    private boolean newRecord;
    // Kistenwahl nach erfuellter Mission
    private int crateSlot = -1, cratePick = -1;
    private final int[] crate = new int[3];
    /**
     * Suppresses update checks, cloud syncs and run logging.
     */
    boolean testMode;
    /**
     * Refreshed in onResumeGame off the lock and read by drawing and updateStep, hence volatile.
     */
    private volatile boolean canInstall = true;
    /**
     * Version code the install thread was started for; comparing against it keeps updateStep from
     * launching a second install for the same code.
     */
    private int installStarted; // Installation nur einmal pro Version anstossen

    /**
     * Save is built first because the sound and haptics switches are copied from it; Store gets
     * this view as host, and the first world is a demo with a random seed.
     */
    GameView(MainActivity act) {
        super(act);
        this.act = act;
        save = new Save(act);
        sfx = new Sfx(act);
        sfx.on = save.sound;
        haptics = new Haptics(act);
        haptics.on = save.haptics;
        ui = new Ui(act.getAssets());
        renderer = new Renderer(ui);
        verName = Updater.currentName(act);
        verCode = Updater.currentCode(act);
        store = new Store(this);
        world = new World(save, this, true, rnd.nextLong());
    }

    World world() {
        return world;
    }

    @Override
    public Save save() {
        return save;
    }

    float time() {
        return time;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Under lock because render reads these sizes. tileSize is taken from ui.T after
        // ui.resize, and the meter gradient is fixed in view coordinates from METER_Y0 (amber) to
        // METER_Y1 (red), so a short fill near the bottom shows only the lower colours.
        synchronized (lock) {
            viewWidth = w;
            viewHeight = h;
            ui.resize(w, h);
            tileSize = ui.T;
            renderer.resize(viewWidth, viewHeight);
            meterGrad = new LinearGradient(0, viewHeight * Renderer.METER_Y0, 0,
                    viewHeight * Renderer.METER_Y1,
                    new int[]{Ui.AMBER, Ui.ACCENT, Ui.RED},
                    null, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // The measured time also includes waiting for the lock, not just the drawing.
        long t = System.nanoTime();
        synchronized (lock) {
            render(c);
        }
        if (Scene3D.perfLog)
            maxDraw = Math.max(maxDraw, (System.nanoTime() - t) / 1e6);
        // Schedules the next draw at the next vsync, so the view redraws continuously for as long
        // as it is drawn.
        postInvalidateOnAnimation();
    }

    void onPauseGame() {
        // A running game switches to pause; the engine sound stops and an open run is logged as
        // not ended before the save is written, so an end of the process loses neither.
        synchronized (lock) {
            if (screen == S_GAME)
                go(S_PAUSE);
            sfx.engine(false, 0);
            // offenen Lauf jetzt eintragen, falls der Prozess beendet wird
            if (runOpen)
                logRun(false, false);
            save.store();
        }
    }

    void onResumeGame() {
        // Runs off the lock. It refreshes the install permission, asks the updater to check only
        // if the last check is older than RECHECK_MS, and lets the store deliver pending
        // purchases.
        canInstall = Updater.canInstall(act);
        if (!testMode)
            Updater.checkIfStale(act, RECHECK_MS);
        store.deliver();
    }

    Store store() {
        return store;
    }

    // ---- Store.Host

    @Override
    public MainActivity activity() {
        return act;
    }

    @Override
    public Object lock() {
        return lock;
    }

    @Override
    public void refresh() {
        // Store callback to pull and push the save; skipped in test mode.
        if (!testMode)
            Cloud.sync(save, lock, this);
    }

    @Override
    public void askLink(String name, JSONObject prefill) {
        act.askLink(name, prefill);
    }

    @Override
    public boolean canApply() {
        // Store may apply its changes on every screen except a running or paused game.
        return screen != S_GAME && screen != S_PAUSE;
    }

    @Override
    public void looksChanged() {
        // Looks changed, so the scene is asked to re-render the car previews when it exists.
        if (scene3d != null) scene3d.requestPreviews();
    }

    /** Zurueck-Taste/-Geste. true, wenn verarbeitet. */
    boolean onBack() {
        // Returning false lets the system handle back: on the menu and on the update screen. In
        // the game back pauses and stores the save, and on pause it resumes.
        synchronized (lock) {
            switch (screen) {
                case S_MENU:
                    return false;
                case S_GAME:
                    go(S_PAUSE);
                    save.store();
                    return true;
                case S_PAUSE:
                    go(S_GAME);
                    return true;
                case S_UPDATE:
                    return false;
                // On the crate screen back is consumed until a crate has been opened, so the
                // reward choice cannot be skipped.
                case S_CRATE:
                    // erst nach der Kistenwahl zurueck
                    if (cratePick >= 0) go(S_MISSIONS);
                    return true;
                default:
                    toMenu();
                    return true;
            }
        }
    }

    // ---- Navigation

    private void go(int s) {
        // Resetting ui.age only on a real change restarts the fade-in and the age-based animations
        // without making them flicker when the same screen is set again. Clearing pressedId drops
        // a press highlight from the old screen. The activity handles the back gesture itself
        // everywhere except the main menu.
        if (s != screen) ui.age = 0; // Einblendung startet neu
        screen = s;
        ui.pressedId = -1;
        // Zurueck-Geste ausserhalb des Menues selbst behandeln
        act.setBackHandled(s != S_MENU);
    }

    // ---- Takt

    private void step(float dt) {
        // ui.age grows every tick; it is the clock for fade-ins, star pops and crate pops.
        time += dt;
        ui.dt = dt;
        ui.age += dt;
        if (calibMsgT > 0) calibMsgT -= dt;
        if (chainPop > 0) chainPop = Math.max(0, chainPop - dt * 4f);
        // Wisch-Nachlauf im Garagen-Raster
        if (garageSlide != 0) {
            // Exponential return of the swipe offset: each tick removes the fraction min(1,
            // 12·dt). At 60 fps that is 20 %, so 200 px becomes 160, then 128, and it snaps to 0
            // below 1 px.
            garageSlide -= garageSlide * Math.min(1f, dt * 12f);
            if (Math.abs(garageSlide) < 1f) garageSlide = 0;
        }

        if (screen == S_GAME) {
            runSec += dt;
            // Each of the simSpeed substeps uses the full dt, so simSpeed 2 runs the world twice
            // as fast. Steering comes from tilt or touch according to the setting.
            for (int i = 0; i < simSpeed; i++)
                world.update(dt, save.tilt ? tiltSteer() : touchSteer);
            // Engine pitch rises with speed: speed 4500 gives 0.6 + 0.5 = 1.1; dead cars are
            // silent.
            sfx.engine(!world.dead, 0.6f + world.speed / 9000f);

            checkMissions();

            // The wreck screen waits 1.4 s after death so the crash plays out. finishT grows only
            // once world.finished is true, because && skips the += otherwise; the win follows 2.2
            // s later.
            if (world.dead && world.deathT > 1.4f) toOver();
            if (world.finished && (finishT += dt) > 2.2f) toWin();
        } else if (screen != S_PAUSE && screen != S_OVER && screen != S_WIN) {
            // Demo-Fahrt im Hintergrund
            world.update(dt, 0f);
        }

        // neue Version verfuegbar: ausserhalb der Fahrt zum Update-Screen
        if (!testMode && Updater.latestCode > verCode) {
            int sc = screen;
            if (sc == S_MENU || sc == S_SETTINGS || sc == S_LB
                    || sc == S_MISSIONS || sc == S_SHOP)
                go(S_UPDATE);
        }
        if (screen == S_UPDATE) updateStep();

        // The chain pulse fires only when the chain grows past 1; lastChain holds the previous
        // tick's value for the comparison.
        if (world.chain > lastChain && world.chain > 1) chainPop = 1;
        lastChain = world.chain;

        renderer.update(dt);
    }

    private int lastChain;

    private float tiltSteer() {
        // Totzone um die Ruhelage
        float t = -(accelX - save.calib) / 3.2f;
        if (Math.abs(t) < 0.06f) return 0;
        return Math.max(-1, Math.min(1, t - Math.signum(t) * 0.06f));
    }

    // ---- Fluss

    private void startRun(int stage) {
        // A previous run still open is logged as unfinished first. Stage 0 makes an endless run
        // (see B_ENDLESS).
        if (runOpen) logRun(false, false);
        world = new World(save, this, false, rnd.nextLong(), stage);
        // OR-ing 1 keeps the id non-zero.
        runId = rnd.nextLong() | 1; // 0 heisst "kein Lauf"
        runSec = 0;
        runRevives = 0;
        runOpen = true;
        // Snapshot of the power-up stock, used by logRun to count usage.
        System.arraycopy(save.pw, 0, runPw0, 0, 3);
        finishT = 0;
        go(S_GAME);
        runDone.clear();
        newRecord = false;
        // Forgets any finger from the menu so it cannot steer the new run.
        steerPtr = -1;
        touchSteer = 0;
        renderer.clear();
        renderer.demo = false;
        // Clears the scene's ground decals for the fresh world.
        nDec = 0;
        MainActivity.inRun = true;
    }

    /** Testmodus fuer Screenshots und Tuningpruefung */
    void shotMode(int car, int stage, int armorLv, int ramLv, int gunLv,
                  boolean vulnerable) {
        // Same as the full overload with alive false, i.e. a demo drive.
        shotMode(car, stage, armorLv, ramLv, gunLv, vulnerable, false);
    }

    /** -1 laesst eine Tuningstufe unveraendert; ohne alive laeuft eine Demo-Fahrt. */
    void shotMode(int car, int stage, int armorLv, int ramLv, int gunLv,
                  boolean vulnerable, boolean alive) {
        // The fixed seed 12345 makes every test world the same. Only tune slots 1–3 can be set
        // here and −1 leaves a slot alone; stage ≤ 0 without alive opens the bare S_SHOT view,
        // anything else the HUD of S_GAME.
        synchronized (lock) {
            save.car = car;
            if (armorLv >= 0) save.tune[car][1] = armorLv;
            if (ramLv >= 0) save.tune[car][2] = ramLv;
            if (gunLv >= 0) save.tune[car][3] = gunLv;
            world = new World(save, this, !alive, 12345L, stage);
            world.vulnerable = vulnerable;
            go(stage <= 0 && !alive ? S_SHOT : S_GAME);
            finishT = 0;
            runDone.clear();
            renderer.clear();
            renderer.demo = !alive;
            nDec = 0;
        }
    }

    /** Tuning/Upgrades direkt setzen; -1 laesst einen Wert unveraendert. */
    void testUpgrades(int tuneLv, int upgLv) {
        synchronized (lock) {
            // Sets tune slot 0 of the current car and upgrades 1–3; upgrades 0 and 4 stay
            // unchanged.
            if (tuneLv >= 0) save.tune[save.car][0] = tuneLv;
            if (upgLv >= 0) for (int i = 1; i <= 3; i++) save.upg[i] = upgLv;
        }
    }

    /** Testnavigation: oeffnet einen Screen direkt; tab waehlt Reiter bzw. Variante. */
    void showScreen(int s, int tab) {
        // tab sets both the leaderboard tab and the shop tab, and also picks a variant below.
        synchronized (lock) {
            lbTab = tab;
            shopTab = tab;
            garagePos = orderPos(save.car);
            if (s == S_LB) loadLeaderboard();
            // Sample crate: rewards 0, 2, 4; tab > 0 shows it already opened with crate 1 chosen.
            if (s == S_CRATE) {
                crateSlot = 0;
                cratePick = tab > 0 ? 1 : -1;
                for (int i = 0; i < 3; i++) crate[i] = i * 2;
            }
            // Beispielwerte fuer Auswertung und Pause
            if (s == S_OVER || s == S_WIN || s == S_PAUSE) {
                world = new World(save, this, false, 1L,
                        s == S_OVER && tab > 0 ? 0 : Math.max(1, save.stage));
                world.kills = 37;
                world.zombiesSpawned = 44;
                world.runCoins = 128;
                world.maxChain = 12;
                world.drifts = 3;
                world.hp = world.maxHp * 0.62f;
                world.pos = world.goal < Float.MAX_VALUE
                        ? world.goal * 0.64f : 411000;
                winStars = 2;
                winBonus = 150;
            }
            go(s);
        }
    }

    /**
     * The open run is logged before anything else because the world is replaced further down.
     */
    private void toMenu() {
        if (runOpen) {
            logRun(false, false);
            runOpen = false;
        }
        // Fahrername einmal erfragen, sobald die erste Etappe geschafft ist
        if (!save.nameAsked && save.playerName.isEmpty() && save.stage > 1) {
            save.nameAsked = true;
            act.askName("", "Gib dir einen Fahrernamen, dann erscheinst du automatisch in der Rangliste.");
        }
        go(S_MENU);
        if (!testMode) Updater.checkIfStale(act, RECHECK_MS);
        // A fresh demo world for the menu background; renderer and decals are reset to match it.
        world = new World(save, this, true, rnd.nextLong());
        MainActivity.inRun = false;
        sfx.engine(false, 0);
        renderer.clear();
        renderer.demo = true;
        nDec = 0;
        save.store();
    }

    // Laufzusammenfassung ins Log
    private void logStage(String outcome) {
        // Locale.ROOT keeps a decimal point in the log. Progress is (pos + PLAYER_Z) / goal capped
        // at 100 %, so with an endless goal of Float.MAX_VALUE it prints about 0.
        Log.i("RoadkillStage", String.format(Locale.ROOT,
                "%s etappe=%d hp=%.0f/%.0f fortschritt=%.0f%% meilen=%.2f"
                        + " kills=%d/%d tuning=%d/%d/%d/%d nitro=%.0fs"
                        + " zeit=%.0fs drifts=%d crashes=%d",
                outcome, world.stage, world.hp, world.maxHp,
                Math.min(1, (world.pos + World.PLAYER_Z) / world.goal) * 100,
                world.pos / World.MILE, world.kills, world.zombiesSpawned,
                world.tMotor, world.tArmor, world.tRam, world.tGun,
                world.nitroTime, world.runTime,
                world.drifts, world.crashes));
    }

    /**
     * Bestaetigte Namenseingabe: Format pruefen, beim Server anmelden und
     * erst bei Erfolg oder fehlender Verbindung im Spielstand merken.
     */
    void onNameEntered(String name) {
        // nameAsked is set even for rejected input, so toMenu never prompts on its own again.
        synchronized (lock) {
            save.nameAsked = true;
            save.store();
        }
        // On a malformed name the dialog reopens with the text kept and the rule shown.
        if (!Leaderboard.NAME.matcher(name).matches()) {
            act.askName(name, "Bitte 3–16 Zeichen: Buchstaben, Ziffern, Leerzeichen, - _ .");
            return;
        }
        // Result 1 means the name is taken and the dialog reopens; 0 means accepted, and any other
        // value keeps the name locally with an offline notice. The callback takes the lock itself
        // for each change of shared state.
        Leaderboard.setName(save, name, result -> {
            if (result == 1) {
                act.askName(name, "„" + name + "“ ist schon vergeben. Bitte einen anderen Namen wählen.");
                return;
            }
            synchronized (lock) {
                save.playerName = name;
                save.store();
                lbMsg = result == 0 ? "Name gespeichert: " + name
                        : "Name gemerkt, Rangliste gerade nicht erreichbar";
            }
            // The sync runs outside the lock; the leaderboard reloads only if it is still showing.
            cloudSync();
            synchronized (lock) { if (screen == S_LB) loadLeaderboard(); }
        });
    }

    private void loadLeaderboard() {
        // The tab is captured at request time, and an answer arriving after a tab switch is
        // dropped; lbLoading stays set until the newer request's answer clears it.
        lbLoading = true;
        final int mode = lbTab;
        Leaderboard.load(save, mode == 0 ? "stage" : "endless", t -> {
            synchronized (lock) {
                if (mode != lbTab) return; // Tab inzwischen gewechselt
                lbTable = t;
                lbLoading = false;
            }
        });
    }

    private void toWin() {
        go(S_WIN);
        logStage("ZIEL");
        MainActivity.inRun = false;
        sfx.engine(false, 0);
        // With no zombies spawned the kill share counts as 1.
        float hpFrac = world.hp / world.maxHp;
        float killFrac = world.zombiesSpawned > 0
                ? world.kills / (float) world.zombiesSpawned : 1;
        // One star for finishing, one for at least half HP, one more for half HP plus 80 % kills.
        // Example: HP 62 % and 37 of 44 kills (0.84) give 3 stars; HP 40 % gives 1 star whatever
        // the kills.
        winStars = 1 + (hpFrac >= 0.5f ? 1 : 0) + (hpFrac >= 0.5f && killFrac >= 0.8f ? 1 : 0);
        winBonus = Data.winBonus(world.stage, winStars);
        save.coins += winBonus;
        int si = world.stage - 1;
        // Stage ratings live at index stage − 1 and are only ever raised, never lowered.
        if (si >= 0 && si < save.stars.length && save.stars[si] < winStars)
            save.stars[si] = (byte) winStars;
        // Progress advances only when the newest unlocked stage is won; replaying an older stage
        // does not move it.
        if (world.stage == save.stage) save.stage++;
        if (world.kills > save.bestKills) save.bestKills = world.kills;
        save.store();
        // Logged as ended and finished with the stars, then closed so later exits do not log it
        // again.
        logRun(true, true);
        runOpen = false;
        sfx.play(Sfx.POWER);
        haptics.play(4);
    }

    private void toOver() {
        go(S_OVER);
        logStage("WRACK");
        MainActivity.inRun = false;
        sfx.engine(false, 0);
        float miles = world.pos / World.MILE;
        // The miles record is compared after any run, stage runs included; newRecord is cleared
        // again only by startRun.
        if (miles > save.bestMiles) {
            save.bestMiles = miles;
            newRecord = true;
        }
        if (world.kills > save.bestKills) save.bestKills = world.kills;
        save.store();
        // Logged as ended but not finished, so logRun records 0 stars.
        logRun(true, false);
        runOpen = false;
    }

    private void logRun(boolean ended, boolean finished) {
        // Testmodus und Demofahrt tragen nichts ein
        if (testMode || world == null || world.demo || runId == 0) return;
        int[] pw = new int[3];
        // Usage = stock at start minus stock now, per power-up.
        for (int i = 0; i < 3; i++) pw[i] = runPw0[i] - save.pw[i];
        save.log(Cloud.run(runId, world, finished, finished ? winStars : 0,
                runSec, pw, runRevives, ended));
        save.store();
        cloudSync();
    }

    void cloudSync() {
        if (!testMode) Cloud.sync(save, lock, this);
    }

    private void checkMissions() {
        // A mission already done is skipped; completed missions stay done until claimed on the
        // missions screen, where the slot gets a new mission.
        for (int i = 0; i < 3; i++) {
            if (save.mDone[i]) continue;
            int v = Missions.value(world, save.mType[i]);
            // Completion is checked every tick against the current run's world, so a mission has
            // to be met within a single run.
            if (v >= save.mTarget[i]) {
                save.mDone[i] = true;
                runDone.add(Missions.text(save.mType[i], save.mTarget[i]));
                renderer.text("MISSION ERF\u00dcLLT!", Ui.GREEN);
                sfx.play(Sfx.POWER);
                haptics.play(4);
                save.store();
            }
        }
    }

    // ---- World.Fx

    @Override
    public void sound(int id) {
        // Silent outside the running game, so the menu demo drive makes no noise; vibration is
        // further limited to non-demo worlds.
        if (screen != S_GAME) return;
        sfx.play(id);
        if (!world.demo) {
            // passendes Vibrationsmuster zum Sound
            if (id == Sfx.SPLAT) haptics.play(1);
            else if (id == Sfx.CRASH) haptics.play(2);
            else if (id == Sfx.POWER) haptics.play(4);
            else if (id == Sfx.ZAP) haptics.play(5);
            else if (id == Sfx.BOOM) haptics.play(3);
            else if (id == Sfx.SKID) haptics.play(6);
        }
    }

    @Override
    public void text(String t, int color) {
        if (screen == S_GAME) renderer.text(t, color);
    }

    @Override
    public void splat(int type, float gx, float gz, boolean killed) {
        // Only kills leave a splat effect and a ground decal; the decal is stored 100 units
        // further along z than the hit. Every splat, kill or not, goes into the ring.
        if (killed) {
            renderer.splat(type, gx - world.px);
            // Bodenflecken fuer die Szene
            decX[decNext] = gx;
            decZ[decNext] = gz + 100;
            decNext = (decNext + 1) % MAXDEC;
            if (nDec < MAXDEC) nDec++;
        }
        int i = splatSeq % MAXSPLAT;
        splatType[i] = type;
        splatKilled[i] = killed;
        splatX[i] = gx;
        splatZ[i] = gz;
        splatSeq++;
    }

    @Override
    public void boom(float offset) {
        // Stored as the player's x plus the offset reported by the world.
        hitX[hitSeq % MAXHIT] = world.px + offset;
        hitSeq++;
    }

    @Override
    public void sparks(int side) {
        sparkSide[sparkSeq % MAXSPARK] = side;
        sparkSeq++;
    }

    @Override
    public void bolt(float gx, float gz) {
        // The renderer gets its own bolt effect; position goes into the ring.
        renderer.bolt();
        int i = boltSeq % MAXBOLT;
        boltX[i] = gx;
        boltZ[i] = gz;
        boltSeq++;
    }

    @Override
    public void coin(int amount, float x) {
        // Coin pop-ups are shown only in the running game.
        if (screen != S_GAME) return;
        renderer.coin(amount, x);
    }

    @Override
    public void explosion(float gx, float gz) {
        // Explosion positions only go to the ring, read by the scene.
        int i = expSeq % MAXEXP;
        expX[i] = gx;
        expZ[i] = gz;
        expSeq++;
    }

    /** Huelse beim Schuss auswerfen */
    void gunFired(float sx, float sy, float side) {
        // Ejects a shell casing only while driving.
        if (screen == S_GAME) renderer.casing(sx, sy, side);
    }


    // ---- Sensor

    @Override
    public void onSensorChanged(SensorEvent e) {
        // Querachse je nach Display-Drehung
        int rot = getDisplay() != null ? getDisplay().getRotation()
                : android.view.Surface.ROTATION_0;
        switch (rot) {
            case android.view.Surface.ROTATION_90:
                accelX = -e.values[1];
                break;
            case android.view.Surface.ROTATION_270:
                accelX = e.values[1];
                break;
            case android.view.Surface.ROTATION_180:
                accelX = -e.values[0];
                break;
            default:
                accelX = e.values[0];
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {
    }

    // ---- Eingabe

    private int steerPtr = -1;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // For MOVE the action index is 0, so uiTouch reads the current position again with getX().
        // Returning true keeps the rest of every gesture coming to this view.
        synchronized (lock) {
            int action = e.getActionMasked();
            int idx = e.getActionIndex();
            float x = e.getX(idx), y = e.getY(idx);

            if (screen == S_GAME)
                gameTouch(e, action, x, y, e.getPointerId(idx));
            else
                uiTouch(e, action, x, y);
            return true;
        }
    }

    /** Menue-Eingaben: Buttons beim Loslassen, in der Autoauswahl seitliches Wischen. */
    private void uiTouch(MotionEvent e, int action, float x, float y) {
        // Swiping between cars only works on the cars tab of the garage.
        boolean garageDrag = screen == S_SHOP && shopTab == 0;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            dragging = false;
            dragX = 0;
            // Only enabled buttons get the pressed highlight.
            Ui.Btn b = ui.hit(x, y);
            ui.pressedId = b != null && b.on ? b.id : -1;
            ui.pressX = x;
            ui.pressY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            ui.pressX = e.getX();
            ui.pressY = e.getY();
            float dx = e.getX() - downX, dy = e.getY() - downY;
            // A swipe starts once the finger moved more than 0.6 tiles sideways, at least 1.2× its
            // vertical travel, and began in the upper 55 % of the view, above the car grid; the
            // press highlight is dropped then.
            if (garageDrag && !dragging && Math.abs(dx) > tileSize * 0.6f
                    && Math.abs(dx) > Math.abs(dy) * 1.2f
                    && downY < viewHeight * 0.55f) {
                dragging = true;
                ui.pressedId = -1;
            }
            if (dragging) dragX = dx;
        } else if (action == MotionEvent.ACTION_UP) {
            if (dragging) {
                dragging = false;
                float dx = x - downX;
                // Beyond 18 % of the width the next (swipe left) or previous car is shown; (pos +
                // 9) % 10 is pos − 1 wrapped, so from 0 it goes to 9. A shorter swipe hands its
                // offset to garageSlide, which eases it back.
                if (Math.abs(dx) > viewWidth * 0.18f)
                    showCar((garagePos + (dx < 0 ? 1 : 9)) % 10, dx);
                else
                    garageSlide = dragX;
                dragX = 0;
                return;
            }
            Ui.Btn b = ui.hit(x, y);
            ui.pressedId = -1;
            // A button fires only when both the release and the original down point are inside it,
            // so sliding onto a button does not trigger it.
            if (b != null && b.on && b.r.contains(downX, downY)) {
                sfx.play(Sfx.CLICK);
                haptics.play(0);
                onButton(b.id);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            ui.pressedId = -1;
            // A cancelled swipe also eases back from its current offset.
            if (dragging) garageSlide = dragX;
            dragging = false;
            dragX = 0;
        }
    }

    private void gameTouch(MotionEvent e, int action, float x, float y, int pid) {
        // In the game, buttons fire at once on down, including a second finger, so power-ups work
        // while steering. The first finger that misses every button becomes the steering finger.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            Ui.Btn b = ui.hit(x, y);
            if (b != null) {
                if (b.on) {
                    ui.pressedId = b.id;
                    ui.pressX = x;
                    ui.pressY = y;
                    haptics.play(0);
                    onButton(b.id);
                }
            } else if (steerPtr == -1) {
                // erster Finger ausserhalb der Buttons lenkt
                steerPtr = pid;
                downX = x;
                downY = y;
                downT = e.getEventTime();
                swiped = false;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The steering finger is looked up by id because other fingers may be down; if it is
            // gone the index is negative and nothing happens.
            int si = e.findPointerIndex(steerPtr);
            if (si >= 0) {
                float dx = e.getX(si) - downX, dy = e.getY(si) - downY;
                // kurzer Wisch seitlich -> Ausweichen
                if (!swiped && Math.abs(dx) > viewWidth * 0.12f
                        && Math.abs(dx) > Math.abs(dy) * 1.3f
                        && e.getEventTime() - downT < 400) {
                    swiped = true;
                    world.swipe = dx > 0 ? 1 : -1;
                }
                // Touch steering is proportional: a width of 1080 gives 194 px for full lock, so
                // 97 px steers 0.5. In tilt mode only the dodge swipe is read.
                if (!save.tilt) {
                    // 18% der Bildbreite = voller Lenkeinschlag
                    touchSteer = Math.max(-1, Math.min(1,
                            dx / (viewWidth * 0.18f)));
                }
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            ui.pressedId = -1;
            // Only lifting the steering finger, or a cancel, releases the steering; other fingers
            // just clear the press highlight.
            if (pid == steerPtr || action == MotionEvent.ACTION_CANCEL) {
                steerPtr = -1;
                touchSteer = 0;
            }
        }
    }

    /**
     * Id ranges are checked before the single ids; each range block returns, so only one handler
     * runs per tap.
     */
    private void onButton(int id) {
        // Power-ups
        if (id >= B_PW0 && id < B_PW0 + 3) {
            // The save is stored only when the world actually used the power-up.
            if (world.usePower(id - B_PW0)) {
                save.store();
            }
            return;
        }
        // Tabs
        if (id >= B_TAB0 && id < B_TAB0 + 4) {
            shopTab = id - B_TAB0;
            return;
        }
        // Shop-Artikel
        if (id >= B_BUY0 && id < B_BUY0 + Data.SHOP_ID.length) {
            // Index into the store's item list.
            store.buy(id - B_BUY0);
            return;
        }
        // Auto im Raster antippen = anzeigen
        if (id >= B_GTHUMB0 && id < B_GTHUMB0 + 10) {
            // Grid thumbnails are numbered by display position, not catalog index.
            showCar(id - B_GTHUMB0);
            return;
        }
        if (id == B_GPREV || id == B_GNEXT) {
            // Next and previous wrap around the ten positions.
            showCar((garagePos + (id == B_GNEXT ? 1 : 9)) % 10);
            return;
        }
        // Auto waehlen oder kaufen
        if (id >= B_CAR0 && id < B_CAR0 + 10) {
            int ci = id - B_CAR0;
            // An owned car is just selected. Otherwise the price is deducted, the car's bit set,
            // the car selected, and the purchase logged and synced; without enough coins nothing
            // changes, but the save is still stored.
            if (save.owns(ci)) save.car = ci;
            else if (save.coins >= Data.CAR_PRICE[ci]) {
                save.coins -= Data.CAR_PRICE[ci];
                save.ownedMask |= 1 << ci;
                save.car = ci;
                save.log(Cloud.buy("car", ci));
                cloudSync();
                sfx.play(Sfx.COIN);
                haptics.play(4);
            }
            save.store();
            return;
        }
        // Fahrzeug-Tuning
        if (id >= B_TUNE0 && id < B_TUNE0 + 4) {
            int ti = id - B_TUNE0;
            int lv = save.tune[save.car][ti];
            int pr = Data.tunePrice(save.car, ti, lv);
            // Tuning stops at level 5; the price depends on car, slot and current level.
            if (lv < 5 && save.coins >= pr) {
                save.coins -= pr;
                save.tune[save.car][ti]++;
                save.log(Cloud.tune(save.car, ti));
                save.store();
                cloudSync();
                sfx.play(Sfx.COIN);
                haptics.play(4);
                // Vorschaubilder mit dem neuen Tuning neu erzeugen
                if (scene3d != null) scene3d.requestPreviews();
            }
            return;
        }
        // Upgrades fuer alle Autos
        if (id >= B_UPG0 && id < B_UPG0 + 5) {
            int upgIdx = id - B_UPG0;
            int lv = save.upg[upgIdx];
            int pr = Data.upgPrice(upgIdx, lv);
            // Each upgrade has its own cap from Data.upgMax and applies to all cars.
            if (lv < Data.upgMax(upgIdx) && save.coins >= pr) {
                save.coins -= pr;
                save.upg[upgIdx]++;
                save.log(Cloud.buy("upg", upgIdx));
                save.store();
                cloudSync();
                sfx.play(Sfx.COIN);
                haptics.play(4);
            }
            return;
        }
        // Power-ups kaufen
        if (id >= B_BUYPW0 && id < B_BUYPW0 + 3) {
            int pi = id - B_BUYPW0;
            // Power-ups can be bought without limit, as long as coins last.
            if (save.coins >= Data.PW_PRICE[pi]) {
                save.coins -= Data.PW_PRICE[pi];
                save.pw[pi]++;
                save.log(Cloud.buy("pw", pi));
                save.store();
                cloudSync();
                sfx.play(Sfx.COIN);
            }
            return;
        }
        // Mission abgeholt -> Kistenwahl
        if (id >= B_CLAIM0 && id < B_CLAIM0 + 3) {
            crateSlot = id - B_CLAIM0;
            cratePick = -1;
            // The crate contents come from the player id's seed, the mission tier, the slot and
            // the crate position, not from rnd.
            long cs = Missions.seedOf(save.playerId);
            for (int i = 0; i < 3; i++) {
                crate[i] = Missions.rollCrate(cs, save.mTier, crateSlot, i);
            }
            go(S_CRATE);
            return;
        }
        // Kiste gewaehlt
        if (id >= B_CRATE0 && id < B_CRATE0 + 3) {
            // cratePick < 0 allows one choice per claim. The tier rises and the slot gets a new
            // mission at once, and resetting ui.age replays the opening pop.
            if (cratePick < 0 && crateSlot >= 0) {
                cratePick = id - B_CRATE0;
                Missions.applyCrate(save, crate[cratePick]);
                save.mTier++;
                Missions.newMission(save, crateSlot, rnd);
                save.log(Cloud.crate(crateSlot, cratePick, save.mType[crateSlot]));
                save.store();
                cloudSync();
                ui.age = 0;
                sfx.play(Sfx.POWER);
                haptics.play(4);
            }
            return;
        }
        if (id == B_CRATEDONE) {
            go(S_MISSIONS);
            // Clearing the slot ends the claim.
            crateSlot = -1;
            return;
        }
        if (id == B_UPDRETRY) {
            // Clearing installStarted lets updateStep start an install again for the same version;
            // phase is set to 1 before the new check.
            installStarted = 0;
            Updater.phase = 1;
            Updater.checkAsync(act);
            return;
        }
        if (id == B_CHECKUPD) {
            Updater.checkAsync(act);
            return;
        }
        if (id == B_INSTALL) {
            Context app = act.getApplicationContext();
            // Installation runs on its own thread with the application context.
            new Thread(() -> Updater.install(app),
                    "update-install").start();
            return;
        }
        if (id == B_ALLOWUPD) {
            // The settings screen is opened through the activity's UI thread.
            act.runOnUiThread(act::openInstallSettings);
            return;
        }
        if (id == B_TILT0) {
            // Segment 0 is "Neigen" (tilt), segment 1 "Touch".
            save.tilt = true;
            save.store();
            return;
        }
        if (id == B_TILT0 + 1) {
            save.tilt = false;
            save.store();
            return;
        }
        if (id == B_STORE) {
            store.msg = "";
            go(S_STORE);
            return;
        }
        if (id == B_LINK) {
            store.link(true);
            return;
        }
        if (id == B_NEXT) {
            // save.stage was already raised by toWin when the newest stage was won, so "next" is
            // the following stage.
            startRun(save.stage);
            return;
        }
        if (id == B_ENDLESS) {
            // Stage 0 is the endless run.
            startRun(0);
            return;
        }
        switch (id) {
            case B_PLAY:
                startRun(save.stage);
                break;
            case B_GARAGE:
                // direkt ins Tuning
                toMenu();
                go(S_SHOP);
                shopTab = 1;
                break;
            case B_NAME:
                act.askName(save.playerName, null);
                break;
            // Switching tabs asks the server for that tab's table.
            case B_LBTAB0: lbTab = 0; loadLeaderboard(); break;
            case B_LBTAB0 + 1: lbTab = 1; loadLeaderboard(); break;
            case B_LB: lbMsg = ""; go(S_LB); loadLeaderboard(); break;
            case B_HAPTICS:
                // The feedback pulse comes after the switch, so turning vibration off gives none
                // while turning it on gives one, assuming Haptics honours its on flag.
                save.haptics ^= true;
                haptics.on = save.haptics;
                save.store();
                haptics.play(2);
                break;
            case B_SHOP:
                go(S_SHOP);
                shopTab = 0;
                // The garage opens at the car currently in use, with no leftover slide.
                garagePos = orderPos(save.car);
                garageSlide = 0;
                break;
            case B_MISSIONS: go(S_MISSIONS); break;
            case B_SETTINGS:
                store.msg = "";
                go(S_SETTINGS);
                break;
            case B_BACK:
            case B_MENU:
                toMenu();
                break;
            case B_PAUSE:
                go(S_PAUSE);
                save.store();
                break;
            case B_RESUME:
                go(S_GAME);
                break;
            case B_QUIT:
                // Marking the world revived hides the revive button on the wreck screen.
                world.revived = true; // nach Aufgeben kein Weiterfahren
                toOver();
                break;
            case B_RETRY:
                // Replays the stage of the world that just ended.
                startRun(world.stage); // gleiche Etappe
                break;
            case B_REVIVE:
                // A revive costs 500 coins and is allowed once per world. It reopens the run for
                // logging and returns straight to driving.
                if (!world.revived && save.coins >= 500) {
                    save.coins -= 500;
                    world.revive();
                    runRevives++;
                    runOpen = true;
                    go(S_GAME);
                    MainActivity.inRun = true;
                    save.store();
                }
                break;
            case B_SOUND:
                save.sound ^= true;
                sfx.on = save.sound;
                save.store();
                break;
            case B_CALIB:
                save.calib = accelX;
                save.store();
                // Shows "Fertig" on the button for two seconds.
                calibMsgT = 2f;
                break;
        }
    }

    // ---- Update-Installation

    private void updateStep() {
        // fertig geladenes Update einmal pro Version installieren
        int code = Updater.readyCode, phase = Updater.phase;
        // Installs a downloaded version at most once per version code, only when it is newer than
        // the installed one, installing is allowed, and the updater phase is 3 or 0.
        if (code > verCode && code != installStarted && canInstall
                && (phase == 3 || phase == 0)) {
            installStarted = code;
            Context app = act.getApplicationContext();
            new Thread(() -> Updater.install(app),
                    "update-install").start();
        }
    }

    // ---- Zeichnen

    private void render(Canvas c) {
        // Draw order: the overlay from the 3D scene, then the HUD, then the fading screen on top.
        canvas = c;
        ui.begin(c);
        renderer.reticle = screen == S_GAME;
        renderer.overlay(c, world, time, projector);

        if (screen == S_GAME || screen == S_PAUSE) hud();
        // On pause the HUD still shows but its buttons are dropped from hit testing, so only the
        // pause panel's buttons react.
        if (screen == S_PAUSE) ui.clearButtons();

        if (screen != S_GAME && screen != S_SHOT) {
            // Screens werden eingeblendet
            float a = Ui.easeOut(ui.age / 0.3f);
            boolean fade = a < 1;
            if (fade)
                c.saveLayerAlpha(0, 0, viewWidth, viewHeight,
                        Math.round(a * 255));
            // Abdunklung je Screen
            switch (screen) {
                case S_MENU:
                    ui.scrimMenu();
                    break;
                case S_PAUSE:
                    ui.scrim(-1291318771);
                    break;
                case S_OVER:
                    ui.scrim(-653784563);
                    break;
                case S_WIN:
                    ui.scrim(-653784563);
                    break;
                case S_UPDATE:
                    ui.scrim(-267711215);
                    break;
                default:
                    ui.scrim(-351597295);
                    break;
            }
            // leichtes Hochgleiten beim Einblenden
            if (fade) {
                c.save();
                c.translate(0, (1 - a) * tileSize * 1.2f);
            }
            switch (screen) {
                case S_PAUSE:
                    pauseScreen();
                    break;
                case S_SHOP:
                    shopScreen();
                    break;
                case S_MISSIONS:
                    missionsScreen();
                    break;
                case S_CRATE:
                    crateScreen();
                    break;
                case S_SETTINGS:
                    settingsScreen();
                    break;
                case S_OVER:
                    overScreen();
                    break;
                case S_WIN:
                    winScreen();
                    break;
                case S_LB:
                    leaderboardScreen();
                    break;
                case S_UPDATE:
                    updateScreen();
                    break;
                case S_STORE:
                    storeScreen();
                    break;
                default:
                    menuScreen();
                    break;
            }
            // Two restores: one for the translate's save, one for saveLayerAlpha.
            if (fade) {
                c.restore();
                c.restore();
            }
        }
    }

    /** Meilen mit zwei Nachkommastellen, deutsches Format */
    private static String miles(float pos) {
        // German decimal comma, e.g. 3.456 becomes "3,46". Callers pass miles, not a raw position.
        return String.format(Locale.GERMANY, "%.2f", pos);
    }

    /** Linker Inhaltsrand */
    private float left() {
        return tileSize * 0.6f;
    }

    private float right() {
        return viewWidth - tileSize * 0.6f;
    }

    /** Unterkante des Inhalts oberhalb der Navigationsleiste */
    private float bottom() {
        // Content bottom: 0.6 tiles above the navigation bar inset.
        return viewHeight - ui.insetBottom - tileSize * 0.6f;
    }

    // ---- Screens -------------------------------------------------------

    private int totalStars() {
        // Sum of all stored stage ratings.
        int s = 0;
        for (byte b : save.stars) s += b;
        return s;
    }

    /**
     * Laid out from both ends: name and coins under the status bar, then from bottom() upward the
     * nav tiles, endless tile, stage card and hint button.
     */
    private void menuScreen() {
        float L = left(), R = right();
        float y = ui.insetTop + tileSize * 1.25f;
        // Fahrername als antippbarer Chip
        float pw = ui.chip(
                ui.fit((save.playerName.isEmpty() ? "Name festlegen" : save.playerName),
                        ui.heading, tileSize * 0.78f, viewWidth * 0.45f),
                21, L, y, tileSize * 1.5f, Ui.TEXT,
                -1290331616, false);
        // The chip's drawn width sets its tap area.
        ui.reg(B_NAME, L, y - tileSize, L + pw, y + tileSize, true);
        // Muenzpille mit Shopzugang
        float pill = ui.coinPill(R, y, save.coins);
        // The coin pill opens the shop only while the store offers one.
        if (store.shop()) {
            ui.reg(B_STORE, R - pill, y - tileSize, R, y + tileSize, true);
        }

        // Titel
        float ty = ui.insetTop + tileSize * 7.5f;
        ui.icon(13, viewWidth / 2f, ty - tileSize * 4.35f,
                tileSize * 1.9f, Ui.ACCENT, -1711314406, tileSize * 0.7f);
        titleText("ROADKILL", viewWidth / 2f, ty,
                tileSize * 4.2f);
        ui.caps("Überfahre die Mutanten der Endzeit", viewWidth / 2f,
                ty + tileSize * 1.3f, tileSize * 0.66f, Ui.TEXT2, Align.CENTER);

        // Navigationskacheln unten
        float gap = tileSize * 0.4f;
        float by = bottom() - tileSize * 0.9f;
        // Four tiles share the width minus three gaps.
        float tw = (R - L - gap * 3) / 4, th = tileSize * 3.3f;
        // Punkt an "Missionen", sobald eine Belohnung wartet
        boolean mReady = save.mDone[0] || save.mDone[1] || save.mDone[2];
        int[] ids = {B_SHOP, B_MISSIONS, B_LB, B_SETTINGS};
        int[] icos = {4, 6, 5, 3};
        String[] nms = {"Garage", "Missionen", "Rangliste", "Optionen"};
        for (int i = 0; i < 4; i++) {
            float lx = L + i * (tw + gap), rx = lx + tw;
            navTile(ids[i], icos[i], nms[i], lx, by - th, rx, by, i == 1 && mReady);
        }
        // Endlosfahrt
        float sp = gap * 1.5f;
        float rtB = by - (th + sp), rtH = tileSize * 2.6f;
        listTile(B_ENDLESS, 7, Ui.VIOLET, "Endlosfahrt",
                save.bestMiles > 0 ? "Rekord " + miles(save.bestMiles)
                        + " Meilen" : "So weit du kommst",
                L, rtB - rtH, R, rtB);

        // Karte "Naechste Etappe"
        float cardB = rtB - (rtH + sp);
        float cardTop = cardB - tileSize * 6.9f;
        ui.panel(L, cardTop, R, cardB);
        ui.caps("Nächste Etappe", L + tileSize * 0.8f,
                cardTop + tileSize * 1.15f, tileSize * 0.6f, Ui.TEXT3, Align.LEFT);
        ui.text("ETAPPE " + save.stage, L + tileSize * 0.8f,
                cardTop + tileSize * 2.85f, ui.display, tileSize * 1.9f,
                Ui.TEXT, Align.LEFT);
        int ts = totalStars();
        if (ts > 0) ui.chip(String.valueOf(ts), 11,
                R - tileSize * 0.8f, cardTop + tileSize * 1.35f,
                tileSize * 1.25f, Ui.AMBER, 654032676, true);
        // Stage 2 and later add a boss to the end of the stage.
        String info = miles(Data.stageMiles(save.stage)) + " Meilen  ·  "
                + (save.stage >= 2 ? "Horde + Boss am Ende" : "Horde am Ende");
        ui.icon(40, L + tileSize * 1.15f, cardTop + tileSize * 3.55f,
                tileSize * 0.8f, Ui.TEXT2);
        ui.text(info, L + tileSize * 1.75f, cardTop + tileSize * 3.8f,
                ui.body, tileSize * 0.66f, Ui.TEXT2, Align.LEFT);
        ui.button(B_PLAY, "Starten", 1, L + tileSize * 0.6f,
                cardB - tileSize * 2.9f, R - tileSize * 0.6f,
                cardB - tileSize * 0.6f, Ui.PRIMARY, true);

        // Hinweisknopf ueber der Karte: Update, Erlaubnis oder Shop
        float nextTop = cardTop - sp;
        // One hint slot, in order of priority: a downloaded update whose name differs from the
        // installed one, else missing install permission, else the shop.
        if (Updater.readyCode > 0 && !Updater.readyName.equals(verName)) {
            ui.button(B_INSTALL, "Update " + Updater.readyName + " installieren",
                    28, L + tileSize * 1.5f, nextTop - tileSize * 1.9f,
                    R - tileSize * 1.5f, nextTop, Ui.PRIMARY, true);
        } else if (!canInstall) {
            ui.button(B_ALLOWUPD, "Auto-Updates erlauben", 28,
                    L + tileSize * 1.5f, nextTop - tileSize * 1.9f,
                    R - tileSize * 1.5f, nextTop, Ui.SECONDARY, true);
        } else if (store.shop()) {
            ui.button(B_STORE, "Shop: Münzbonus & Münzpakete", 50, L + tileSize * 1.5f, nextTop - tileSize * 1.9f,
                    R - tileSize * 1.5f, nextTop, Ui.SECONDARY, true);
        }

        // Version und Status
        String st = Updater.status;
        ui.caps("v" + verName + (st.isEmpty() ? "" : "  ·  " + st),
                viewWidth / 2f, bottom() + tileSize * 0.1f, tileSize * 0.5f,
                Ui.TEXT3, Align.CENTER);
    }

    private void titleText(String t, float cx, float cy, float size) {
        // Draws with the shared ui.p and leaves shader and shadow cleared, so later drawing with
        // it is not affected.
        Paint p = ui.p;
        p.setTypeface(ui.display);
        p.setTextSize(size);
        p.setTextAlign(Align.CENTER);
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        // Grundschrift mit Schatten
        p.setColor(-38374);
        // First pass: solid text with a drop shadow.
        p.setShadowLayer(size * 0.2f, 0, size * 0.04f, -1996534497);
        canvas.drawText(t, cx, cy, p);
        p.clearShadowLayer();
        // Verlauf darueber
        p.setShader(new LinearGradient(0, cy - size * 0.75f, 0, cy,
                Ui.ACCENT_HI, Ui.ACCENT_LO, Shader.TileMode.CLAMP));
        canvas.drawText(t, cx, cy, p);
        p.setShader(null);
    }

    private void navTile(int id, int ico, String label, float x0, float y0,
                         float x1, float y1, boolean dot) {
        // The tap area is registered before drawing; the pressed tile shrinks to 95 % around its
        // centre inside save/restore.
        ui.reg(id, x0, y0, x1, y1, true);
        // gedrueckt = leicht verkleinert
        boolean p = ui.pressedId == id;
        canvas.save();
        if (p) canvas.scale(0.95f, 0.95f, (x0 + x1) / 2, (y0 + y1) / 2);
        ui.panel(x0, y0, x1, y1, tileSize * 0.55f, p ? -433706187 : Ui.SURFACE, Ui.STROKE);
        float cx = (x0 + x1) / 2;
        float cy = y0 + (y1 - y0) * 0.4f;
        ui.icon(ico, cx, cy, tileSize * 1.35f, Ui.TEXT);
        ui.caps(label, cx, y1 - tileSize * 0.55f, tileSize * 0.52f,
                Ui.TEXT2, Align.CENTER);
        if (dot) ui.dot(cx + tileSize * 0.7f, cy - tileSize * 0.55f, tileSize * 0.24f, Ui.ACCENT);
        canvas.restore();
    }

    /**
     * Listenkachel: dunkle Karte mit Symbol, Titel, Untertitel und Pfeil;
     * antippbar.
     */
    private void listTile(int id, int ico, int icoCol, String title, String sub, float x0, float y0, float x1, float y1) {
        // Same pattern as navTile, with a smaller 97 % press shrink.
        ui.reg(id, x0, y0, x1, y1, true);
        boolean p = ui.pressedId == id;
        canvas.save();
        if (p) canvas.scale(0.97f, 0.97f, (x0 + x1) / 2, (y0 + y1) / 2);
        ui.panel(x0, y0, x1, y1, tileSize * 0.55f, p ? -433706187 : Ui.SURFACE, Ui.STROKE);
        float cy = (y0 + y1) / 2;
        ui.iconDisc(ico, x0 + tileSize * 1.35f, cy, tileSize * 0.75f, icoCol);
        ui.text(title.toUpperCase(Locale.GERMANY), x0 + tileSize * 2.5f, cy - tileSize * 0.02f, ui.heading, tileSize * 0.95f, Ui.TEXT, Align.LEFT);
        ui.text(sub, x0 + tileSize * 2.5f, cy + tileSize * 0.8f, ui.body, tileSize * 0.6f, Ui.TEXT2, Align.LEFT);
        ui.icon(34, x1 - tileSize * 1.0f, cy, tileSize * 1.0f, Ui.TEXT3);
        canvas.restore();
    }

    // ---- HUD -----------------------------------------------------------

    private LinearGradient meterGrad;
    /**
     * Non-zero until onSizeChanged delivers the real size, so widths used as divisors are never
     * zero.
     */
    private int viewWidth = 1, viewHeight = 1;
    private float tileSize = 40;

    private void hud() {
        World w = world;
        float L = left(), R = right();
        // Top row: pause button left, run coins right, and a progress pill sized to the space left
        // between them.
        float y = ui.insetTop + tileSize * 1.3f;

        // Pause-Knopf und Muenzen des Laufs
        ui.iconButton(B_PAUSE, 0, L + tileSize * 0.95f, y,
                tileSize * 0.95f, Ui.SECONDARY, true);
        float mw = ui.coinPill(R, y, w.runCoins);
        // Pille fuer Etappenfortschritt bzw. Meilen
        float cx0 = L + tileSize * 2.4f;
        float cx1 = R - mw - tileSize * 0.4f;
        float rowMid = y, rowH = tileSize * 1.9f;
        ui.panel(cx0, rowMid - rowH / 2, cx1, rowMid + rowH / 2, rowH / 2,
                -1290331616, Ui.STROKE);
        // Progress counts from PLAYER_Z ahead of pos and is capped at 1; from 80 % label and bar
        // turn red, and a thin marker sits at the 80 % point.
        if (w.stage > 0) {
            float frac = Math.min(1,
                    (w.pos + World.PLAYER_Z) / w.goal);
            boolean near = frac >= 0.8f;
            ui.caps("Etappe " + w.stage, cx0 + tileSize * 0.75f,
                    rowMid - tileSize * 0.08f, tileSize * 0.62f,
                    near ? Ui.RED : Ui.TEXT, Align.LEFT);
            ui.number(Math.round(frac * 100) + " %",
                    cx1 - tileSize * 0.75f,
                    rowMid - tileSize * 0.08f, tileSize * 0.66f, Ui.TEXT2, Align.RIGHT, false);
            float bx0 = cx0 + tileSize * 0.75f, bx1 = cx1 - tileSize * 0.75f;
            float by0 = rowMid + tileSize * 0.2f, by1 = by0 + tileSize * 0.34f;
            ui.bar(bx0, by0, bx1, by1,
                    frac, near ? Ui.ACCENT : Ui.GREEN_LO,
                    near ? Ui.RED : Ui.GREEN);
            // Markierung bei 80 %
            ui.p.setShader(null);
            ui.p.setColor(1727283038);
            float mxp = bx0 + (bx1 - bx0) * 0.8f;
            canvas.drawRect(mxp - tileSize * 0.03f,
                    by0 - tileSize * 0.08f,
                    mxp + tileSize * 0.03f,
                    by1 + tileSize * 0.08f, ui.p);
        } else {
            // Endlosfahrt: gefahrene Meilen als grosse Zahl
            String myl = miles(w.pos / World.MILE);
            float numW = ui.numberWidth(myl, tileSize * 1.3f);
            float myw = numW
                    + tileSize * 0.3f
                    + ui.measure("MEILEN", ui.label, tileSize * 0.6f);
            float mx2 = (cx0 + cx1) / 2 - myw / 2;
            ui.number(myl, mx2, rowMid + tileSize * 0.45f,
                    tileSize * 1.3f, Ui.TEXT, Align.LEFT, false);
            ui.caps("Meilen", mx2 + numW
                    + tileSize * 0.3f, rowMid + tileSize * 0.42f,
                    tileSize * 0.6f, Ui.TEXT2, Align.LEFT);
        }

        // Leiste links mit Kreis-Symbol oben
        float mx = viewWidth * Renderer.METER_X, mW = tileSize * 0.8f;
        float my = viewHeight * Renderer.METER_Y0, mBot = viewHeight * Renderer.METER_Y1;
        float mr = mW / 2, mcx = mx + mr, mTop = my + tileSize * 1.0f;
        Paint mp = ui.p;
        mp.setShader(null);
        mp.setStyle(Paint.Style.FILL);
        mp.setColor(-1726539232);
        float mRight = mx + mW;
        canvas.drawRoundRect(mx, mTop, mRight, mBot, mr, mr, mp);
        // The fill height scales with w.meter capped at 1 and is skipped under 1 px. r0 keeps the
        // fill at least as tall as the bar is wide, so the rounded ends never overlap.
        float fh = (mBot - mTop - tileSize * 0.16f) * Math.min(1f, w.meter);
        if (fh > 1) {
            mp.setShader(meterGrad);
            // Opaque colour under the gradient so the fill is drawn at full alpha.
            mp.setColor(-16777216);
            float r0 = mBot - tileSize * 0.08f
                    - Math.max(fh, mW - tileSize * 0.16f);
            canvas.drawRoundRect(mx + tileSize * 0.08f, r0,
                    mRight - tileSize * 0.08f,
                    mBot - tileSize * 0.08f, mr, mr, mp);
            mp.setShader(null);
        }
        mp.setStyle(Paint.Style.STROKE);
        mp.setStrokeWidth(Math.max(1.5f, tileSize * 0.04f));
        mp.setColor(Ui.STROKE_HI);
        canvas.drawRoundRect(mx, mTop, mRight, mBot, mr, mr, mp);
        mp.setStyle(Paint.Style.FILL);
        // fast voll: Symbol pulsiert
        boolean full = w.meter > 0.8f;
        float p = 0;
        if (full) p = 0.5f + 0.5f * (float) Math.sin(time * 10);
        mp.setColor(-434693600);
        canvas.drawCircle(mcx, my, tileSize * 0.85f, mp);
        mp.setStyle(Paint.Style.STROKE);
        mp.setColor(full ? Ui.mix(Ui.AMBER, Ui.ACCENT, p) : Ui.STROKE_HI);
        mp.setStrokeWidth(tileSize * (full ? 0.12f : 0.05f));
        canvas.drawCircle(mcx, my, tileSize * 0.85f, mp);
        mp.setStyle(Paint.Style.FILL);
        ui.icon(11, mcx, my, tileSize * 1.2f,
                full ? Ui.AMBER : Ui.TEXT2,
                full ? -1426342108 : 0, 1 + p * tileSize * 0.5f);
        // Kette: pulsiert rechts neben dem Symbol
        if (w.chain > 1) {
            // The chain count grows with chainPop right after each increase.
            float sc = tileSize * (1.05f + chainPop * 0.35f);
            ui.outlined("×" + w.chain, mRight + tileSize * 0.9f,
                    my + sc * 0.35f, ui.display, sc, Ui.ACCENT_HI, Align.LEFT);
        }

        // Power-up-Buttons
        for (int i = 0; i < 3; i++) {
            // Buttons at 43 %, 53 % and 63 % of the height. A button takes taps whenever stock is
            // above zero, but it is drawn as ready only while alive, and power-up 2 only below
            // full HP.
            float cx2 = R - tileSize * 1.25f,
                    cy2 = viewHeight * (0.43f + i * 0.10f);
            float rr = tileSize * 1.25f;
            boolean has = save.pw[i] > 0;
            boolean rdy = has && !w.dead
                    && (i != 2 || w.hp < w.maxHp);
            ui.reg(B_PW0 + i, cx2 - rr * 1.3f, cy2 - rr * 1.3f,
                    cx2 + rr * 1.3f, cy2 + rr * 1.3f, has);
            boolean pr = ui.pressedId == B_PW0 + i;
            canvas.save();
            if (pr) canvas.scale(0.9f, 0.9f, cx2, cy2);
            mp.setShader(null);
            mp.setStyle(Paint.Style.FILL);
            mp.setColor(-1290331616);
            canvas.drawCircle(cx2, cy2, rr, mp);
            mp.setStyle(Paint.Style.STROKE);
            mp.setStrokeWidth(tileSize * (rdy ? 0.11f : 0.05f));
            mp.setColor(rdy ? PW_COLOR[i] : Ui.STROKE_HI);
            canvas.drawCircle(cx2, cy2, rr - tileSize * 0.05f, mp);
            mp.setStyle(Paint.Style.FILL);
            ui.icon(PW_ICON[i], cx2, cy2, rr * 1.3f,
                    rdy ? PW_COLOR[i] : Ui.TEXT3);
            ui.badge(String.valueOf(save.pw[i]),
                    cx2 + rr * 0.72f, cy2 + rr * 0.72f,
                    tileSize * 0.8f, has ? Ui.TEXT : -12959670,
                    has ? Ui.BG : Ui.TEXT2);
            canvas.restore();
        }

        // Lebenspunkte unten mittig
        float hpFrac = Math.max(0, w.hp / w.maxHp);
        float hw = viewWidth * 0.6f,
                hx = (viewWidth - hw) / 2, hy = bottom() - tileSize * 0.55f;
        float hh = tileSize * 1.35f;
        ui.panel(hx, hy - hh / 2, hx + hw, hy + hh / 2,
                hh / 2, -1290331616, Ui.STROKE);
        boolean nz = w.nitroT > 0;
        int ctop = nz ? Ui.ACCENT_LO : (hpFrac > 0.5f ? Ui.GREEN_LO
                : hpFrac > 0.3f ? -2525434 : Ui.RED_LO);
        int cbot = nz ? Ui.ACCENT_HI : (hpFrac > 0.5f ? Ui.GREEN
                : hpFrac > 0.3f ? Ui.AMBER : Ui.RED);
        // kritisch: Symbol blinkt
        boolean crit = !nz && hpFrac <= 0.3f && ((int) (time * 6) & 1) == 0;
        ui.icon(nz ? 9 : 12,
                hx + hh * 0.55f, hy, tileSize * 0.95f, crit ? Ui.TEXT : cbot);
        ui.bar(hx + hh * 1.05f, hy - tileSize * 0.2f,
                hx + hw - tileSize * 2.6f, hy + tileSize * 0.2f,
                hpFrac, ctop, cbot);
        ui.number(Math.round(hpFrac * 100) + "%", hx + hw - hh * 0.45f,
                hy + tileSize * 0.26f, tileSize * 0.72f, Ui.TEXT, Align.RIGHT, false);

        // Kurvenhinweis: laufende Pfeile, bei 2 dringend
        int turn = w.turnPrompt();
        // Sign of turnPrompt gives the direction, magnitude 2 the urgent variant with larger
        // arrows and the swipe command.
        if (turn != 0) {
            int dir = turn > 0 ? 1 : -1;
            boolean urgent = Math.abs(turn) == 2;
            float cyl = viewHeight * 0.4f,
                    size = tileSize * (urgent ? 3.9f : 2.9f);
            int gold = urgent ? Ui.ACCENT : Ui.AMBER;
            int icon = dir > 0 ? 34 : 35;
            for (int k = 0; k < 3; k++) {
                // Phase je Pfeil versetzt; hinten blass, vorne satt
                float t = ((time * 2.2f - k * 0.22f) % 1 + 1) % 1;
                float al = 0.25f + 0.75f * (1 - t);
                float xc = viewWidth / 2f + dir
                        * (k - 1) * size * 0.62f;
                ui.icon(icon, xc + tileSize * 0.06f, cyl + tileSize * 0.1f,
                        size, Ui.alpha(-1728053248, al));
                ui.icon(icon, xc, cyl, size, Ui.alpha(gold, al));
            }

            String directive = urgent
                    ? (dir > 0 ? "JETZT NACH RECHTS WISCHEN!"
                            : "JETZT NACH LINKS WISCHEN!")
                    : "KURVE VORAUS";
            float lh = tileSize * 1.45f;
            float tw = ui.measure(directive, ui.heading, lh * 0.52f);
            float chipW = tw + lh * 0.84f * 2;
            ui.chip(directive, urgent ? 26 : 45,
                    viewWidth / 2f - chipW / 2, cyl + size * 0.75f,
                    lh, urgent ? Ui.BG : Ui.TEXT,
                    urgent ? Ui.ACCENT : -870901216, false);
        }
        // Warnung vor Kriechern an der Leitplanke
        if (w.clingL > 0 || w.clingR > 0) {
            // Warning text and arrow icon depend on which side has creepers; both sides give the
            // plain text.
            String t = w.clingL > 0 && w.clingR > 0
                    ? "KRIECHER! AN DIE LEITPLANKE"
                    : w.clingL > 0 ? "KRIECHER! LINKS AN DIE LEITPLANKE"
                            : "KRIECHER! RECHTS AN DIE LEITPLANKE";
            float lh = tileSize * 1.35f;
            float tw = ui.measure(t, ui.heading, lh * 0.52f);
            float chipW = tw + lh * 0.84f * 2;
            ui.chip(t, w.clingR > 0 && w.clingL == 0 ? 34 : 35,
                    viewWidth / 2f - chipW / 2, viewHeight * 0.62f,
                    lh, Ui.BG, Ui.ACCENT, false);
        }
    }

    // ---- Pause ---------------------------------------------------------

    private void pauseScreen() {
        // Panelhoehe haengt von der Zeilenzahl der Missionstexte ab
        float panelL = left() + tileSize * 0.6f,
                panelR = right() - tileSize * 0.6f, mh = tileSize * 11.4f;
        for (int i = 0; i < 3; i++) {
            int n = ui.lines(Missions.text(save.mType[i], save.mTarget[i]),
                    panelR - panelL - tileSize * 3.3f, ui.body, tileSize * 0.7f);
            mh += n * tileSize * 0.91f + tileSize * 0.35f;
        }
        float top = (viewHeight - mh) / 2, bot = top + mh;
        ui.panel(panelL, top, panelR, bot, tileSize * 0.8f, Ui.SURFACE_HI, Ui.STROKE_HI);
        float y = top + tileSize * 2.6f;
        ui.textShadow("PAUSE", viewWidth / 2f, y, ui.display, tileSize * 2.3f, Ui.TEXT, Align.CENTER);
        y += tileSize * 1.6f;
        ui.section("Missionen", panelL + tileSize * 1.0f, y);
        y += tileSize * 1.2f;
        for (int i = 0; i < 3; i++) {
            boolean done = save.mDone[i];
            ui.icon(done ? 18 : MISSION_ICON[save.mType[i]],
                    panelL + tileSize * 1.5f, y - tileSize * 0.25f,
                    tileSize * 1.0f, done ? Ui.GREEN : Ui.TEXT3);
            y = ui.wrap(Missions.text(save.mType[i], save.mTarget[i]),
                    panelL + tileSize * 2.5f, y, panelR - panelL - tileSize * 3.3f,
                    ui.body, tileSize * 0.7f, done ? Ui.GREEN : Ui.TEXT2, Align.LEFT)
                    + tileSize * 0.35f;
        }
        float cy = bot - tileSize * 5.4f;
        ui.button(B_RESUME, "Weiter", 1, panelL + tileSize * 1.0f,
                cy, panelR - tileSize * 1.0f, cy + tileSize * 2.4f, Ui.PRIMARY, true);
        ui.button(B_QUIT, "Aufgeben", 44, panelL + tileSize * 1.0f,
                cy + tileSize * 2.8f, panelR - tileSize * 1.0f, cy + tileSize * 4.6f, Ui.GHOST, true);
    }

    /**
     * Icon and colour tables indexed by mission type, power-up, tuning slot and upgrade index.
     */
    private static final int[] MISSION_ICON = {13, 40, 38, 41, 42, 8, 43, 9};
    private static final int[] PW_ICON = {9, 8, 10};
    private static final int[] PW_COLOR = {Ui.ACCENT, Ui.SKY, Ui.GREEN};
    private static final int[] TUNE_ICON = {30, 12, 36, 37};
    private static final int[] TUNE_COLOR = {Ui.ACCENT, Ui.SKY, Ui.AMBER, Ui.RED};
    private static final int[] UPG_ICON = {12, 31, 38, 39, 8};
    private static final int[] UPG_COLOR = {Ui.SKY, Ui.SKY, Ui.AMBER, Ui.GREEN, Ui.SKY};

    /**
     * 2x2-Zahlenraster fuer Ziel- und Wrackscreen; liefert die
     * Unterkante, von der aus weiter zu malen ist.
     */
    private float statGrid(float y, int[] ico, int[] col, String[] val, String[] lab) {
        // Cards 0,1 form the top row and 2,3 the bottom row (i % 2 column, i / 2 row); the result
        // is the y below the grid.
        float panelL = left(), panelR = right();
        float gap = tileSize * 0.4f, cardW = (panelR - panelL - gap) / 2, cardH = tileSize * 2.7f;
        for (int i = 0; i < 4; i++) {
            float x0 = panelL + (i % 2) * (cardW + gap), y0 = y + (i / 2) * (cardH + gap);
            ui.panel(x0, y0, x0 + cardW, y0 + cardH, tileSize * 0.55f, Ui.SURFACE, Ui.STROKE);
            ui.iconDisc(ico[i], x0 + tileSize * 1.25f, y0 + cardH / 2, tileSize * 0.7f, col[i]);
            ui.number(val[i], x0 + tileSize * 2.35f, y0 + cardH / 2 + tileSize * 0.12f, tileSize * 1.10f, Ui.TEXT, Align.LEFT, false);
            ui.caps(lab[i], x0 + tileSize * 2.35f, y0 + cardH / 2 + tileSize * 0.85f, tileSize * 0.5f, Ui.TEXT2, Align.LEFT);
        }
        return y + cardH * 2 + gap;
    }

    // ---- Wrack ---------------------------------------------------------

    private void overScreen() {
        float panelL = left(), panelR = right();
        float y = ui.insetTop + tileSize * 2.8f;
        ui.coinPill(panelR, ui.insetTop + tileSize * 1.25f, save.coins);
        // The icon pops from 80 % to full size over 0.4 s with easeBack.
        float bs = 0.8f + Ui.easeBack(ui.age / 0.4f) * 0.2f;
        ui.icon(47, viewWidth / 2f, y, tileSize * 2.6f * bs,
                Ui.RED, -1712046242, tileSize * 0.6f);
        y += tileSize * 3.3f;
        ui.textShadow("WRACK!", viewWidth / 2f, y, ui.display, tileSize * 3.0f, Ui.RED, Align.CENTER);
        y += tileSize * 1.3f;
        World w = world;
        if (w.stage > 0) {
            float frac = Math.min(1, (w.pos + World.PLAYER_Z) / w.goal);
            ui.caps("Etappe " + w.stage + "  ·  " + Math.round(frac * 100)
                    + " % geschafft", viewWidth / 2f, y, tileSize * 0.7f,
                    Ui.TEXT2, Align.CENTER);
            y += tileSize * 0.7f;
            ui.bar(panelL + tileSize * 2.0f, y, panelR - tileSize * 2.0f,
                    y + tileSize * 0.4f, frac, Ui.GREEN_LO, Ui.GREEN);
            y += tileSize * 1.3f;
        } else {
            ui.caps(miles(w.pos / World.MILE) + " Meilen gefahren",
                    viewWidth / 2f, y, tileSize * 0.8f, Ui.TEXT2, Align.CENTER);
            y += tileSize * 1.2f;
        }
        y = statGrid(y, new int[]{13, 43, 38, 41},
                new int[]{Ui.RED, Ui.AMBER, Ui.ACCENT, Ui.SKY},
                new String[]{String.valueOf(w.kills), "+" + w.runCoins,
                        String.valueOf(w.maxChain), String.valueOf(w.drifts)},
                new String[]{"Zombies", "Münzen", "Längste Kette", "Drifts"}) + tileSize * 0.5f;
        // Shown only when this run set a new miles record.
        if (newRecord) {
            float tw = ui.measure("NEUER REKORD!", ui.heading, tileSize * 0.75f),
                    bw = tw + tileSize * 3.0f;
            ui.chip("NEUER REKORD!", 5,
                    viewWidth / 2f - bw / 2, y + tileSize * 0.6f,
                    tileSize * 1.45f, Ui.BG, Ui.AMBER, false);
            y += tileSize * 2.0f;
        }
        for (String a : runDone) {
            ui.icon(18, panelL + tileSize * 0.5f,
                    y + tileSize * 0.45f, tileSize * 0.9f, Ui.GREEN);
            y = ui.wrap(a, panelL + tileSize * 1.3f, y + tileSize * 0.7f,
                    panelR - panelL - tileSize * 1.5f, ui.body, tileSize * 0.66f,
                    Ui.GREEN, Align.LEFT) - tileSize * 0.35f;
        }
        // Unten: Garage + Menue, darueber Nochmal und ggf. Weiterfahren
        float bh = tileSize * 2.3f, by = bottom(), gap = tileSize * 0.45f,
                bw = panelR - panelL, hw = (bw - gap) / 2;
        ui.button(B_GARAGE, "Garage", 4, panelL, by - bh,
                panelL + hw, by, Ui.SECONDARY, true);
        ui.button(B_MENU, "Menü", 33, panelR - hw, by - bh,
                panelR, by, Ui.SECONDARY, true);
        float yr = by - (bh + gap);
        boolean canRevive = !world.revived;
        ui.button(B_RETRY, "Nochmal", 32, panelL, yr - bh,
                panelR, yr, canRevive ? Ui.SECONDARY : Ui.PRIMARY, true);
        float y4 = yr - (bh + gap);
        if (canRevive) {
            reviveButton(panelL, y4 - tileSize * 2.5f, panelR, y4);
            y4 -= tileSize * 2.5f + gap;
        }
        // Tipp nur, wenn noch Platz ist
        if (world.stage > 0 && y < y4 - tileSize * 2.2f) {
            ui.icon(49, panelL + tileSize * 0.5f,
                    y4 - tileSize * 1.35f, tileSize * 0.9f, Ui.ACCENT);
            ui.wrap("Tipp: In der Garage verstärkst du dein Auto mit "
                            + "Panzerung, Rammbock und Geschütz.",
                    panelL + tileSize * 1.3f, y4 - tileSize * 1.1f,
                    bw - tileSize * 1.5f, ui.body, tileSize * 0.62f,
                    Ui.TEXT2, Align.LEFT);
        }
    }

    /** Weiterfahren gegen 500 Muenzen, mit Preis im Knopf */
    private void reviveButton(float x0, float y0, float x1, float y1) {
        // Disabled below 500 coins, the same price onButton checks.
        boolean ok = save.coins >= 500;
        ui.button(B_REVIVE, "Weiterfahren", 1, x0, y0, x1, y1, Ui.PRIMARY, ok);
        float cy = (y0 + y1) / 2;
        String price = String.valueOf(500);
        float pw = ui.numberWidth(price, tileSize * 0.8f);
        ui.coin(x1 - tileSize * 1.2f - pw - tileSize * 0.5f, cy, tileSize * 0.42f);
        ui.number(price, x1 - tileSize * 1.0f,
                cy + tileSize * 0.29f, tileSize * 0.8f, ok ? Ui.TEXT : Ui.TEXT3, Align.RIGHT, false);
    }

    // ---- Ziel ----------------------------------------------------------

    private void winScreen() {
        float panelL = left(), panelR = right();
        ui.coinPill(panelR, ui.insetTop + tileSize * 1.25f, save.coins);
        float y = ui.insetTop + tileSize * 4.6f;
        ui.caps("Etappe " + world.stage, viewWidth / 2f, y - tileSize * 2.3f, tileSize * 0.8f,
                Ui.TEXT2, Align.CENTER);
        ui.textShadow("GESCHAFFT!", viewWidth / 2f, y + tileSize * 0.4f, ui.display, tileSize * 3.0f,
                Ui.GREEN, Align.CENTER);
        y += tileSize * 3.3f;
        // Sterne nacheinander einblenden
        for (int i = 0; i < 3; i++) {
            // Star i starts popping at 0.25 + 0.22·i s and grows over 0.35 s; empty outlines
            // always show, fills only for earned stars once the pop has begun.
            float t = Ui.easeBack((ui.age - 0.25f - i * 0.22f) / 0.35f);
            float sx = viewWidth / 2f + (i - 1) * tileSize * 3.6f, sy = y - (i == 1 ? tileSize * 0.4f : 0);
            float ss = i == 1 ? tileSize * 3.6f : tileSize * 2.9f;
            ui.star(sx, sy, ss, false);
            if (i < winStars && t > 0) ui.star(sx, sy, ss * t, true);
        }
        y += tileSize * 2.4f;
        y = statGrid(y, new int[]{13, 12, 43, 19},
                new int[]{Ui.RED, Ui.GREEN, Ui.AMBER, Ui.VIOLET},
                new String[]{world.kills + "/" + world.zombiesSpawned,
                        Math.round(world.hp * 100 / world.maxHp) + " %",
                        "+" + world.runCoins, "+" + winBonus},
                new String[]{"Zombies", "Lebenspunkte", "Münzen", "Etappen-Bonus"});
        y = ui.wrap("1 Stern: geschafft  ·  2 Sterne: mit mindestens halben "
                        + "Lebenspunkten  ·  3 Sterne: zusätzlich 80 % der "
                        + "Zombies erwischt", viewWidth / 2f,
                y + tileSize * 0.3f + tileSize * 0.5f,
                panelR - panelL - tileSize, ui.body, tileSize * 0.56f,
                Ui.TEXT3, Align.CENTER);
        for (String a : runDone) {
            ui.icon(18, panelL + tileSize * 0.5f, y + tileSize * 0.2f,
                    tileSize * 0.9f, Ui.GREEN);
            y = ui.wrap(a, panelL + tileSize * 1.3f, y + tileSize * 0.45f,
                    panelR - panelL - tileSize * 1.5f, ui.body, tileSize * 0.66f,
                    Ui.GREEN, Align.LEFT) - tileSize * 0.35f;
        }
        // Garage + Menue, darueber die naechste Etappe
        float by = bottom(), bh = tileSize * 2.3f, gap = tileSize * 0.45f;
        float bw = panelR - panelL, hw = (bw - gap) / 2;
        ui.button(B_GARAGE, "Garage", 4, panelL, by - bh,
                panelL + hw, by, Ui.SECONDARY, true);
        ui.button(B_MENU, "Menü", 33, panelR - hw, by - bh,
                panelR, by, Ui.SECONDARY, true);
        float yn = by - (bh + gap);
        // Labelled with save.stage, which toWin already advanced if this was the newest stage.
        ui.button(B_NEXT, "Etappe " + save.stage, 1, panelL,
                yn - tileSize * 2.6f, panelR, yn, Ui.PRIMARY, true);
    }

    // ---- Garage --------------------------------------------------------

    private void shopScreen() {
        float y = ui.header(B_BACK, "Garage", null, save.coins);
        // Tapping the right part of the header (from 62 % of the width) opens the shop.
        if (store.shop()) { // Kopfzeile rechts fuehrt in den Shop
            ui.reg(B_STORE, viewWidth * 0.62f, ui.insetTop, viewWidth, ui.insetTop + tileSize * 2.5f, true);
        }
        float L = left(), R = right();
        String[] tabs = {"Autos", "Tuning", "Extras", "Power-ups"};
        int[] ti = {14, 15, 48, 8};
        ui.segmented(B_TAB0, tabs, ti, L, y + tileSize * 0.2f,
                R, y + tileSize * 2.1f, shopTab); // Tabs
        y += tileSize * 2.7f;
        float botY = bottom();
        switch (shopTab) {
            case 0:
                shopCars(y, botY);
                break;
            case 1:
                shopTuning(y, botY);
                break;
            case 2:
                shopUpgrades(y, botY);
                break;
            default:
                shopPowers(y, botY);
                break;
        }
    }

    /** Kaufknopf mit Muenze und Preis, rechtsbuendig an R */
    private void priceButton(int id, int price, float R, float cy, boolean ok) {
        // German grouping, e.g. 12500 becomes "12.500". The button gets an empty label and coin
        // and number are drawn on top with the same press shrink.
        String l = String.format(Locale.GERMANY, "%,d", price);
        float tw = ui.numberWidth(l, tileSize * 0.80f), bw = tw + tileSize * 2.6f;
        float bx = R - bw;
        ui.button(id, "", -1, bx, cy - tileSize * 0.9f, R, cy + tileSize * 0.9f, Ui.PRIMARY, ok);
        boolean pr = ok && ui.pressedId == id;
        canvas.save();
        if (pr) canvas.scale(0.965f, 0.965f, R - bw / 2, cy);
        ui.coin(bx + tileSize * 1.05f, cy, tileSize * 0.45f);
        ui.number(l, R - tileSize * 0.7f, cy + tileSize * 0.29f, tileSize * 0.8f,
                ok ? Ui.TEXT : Ui.TEXT3, Align.RIGHT, false);
        canvas.restore();
    }

    /**
     * Catalog index to display position; an unknown index falls back to position 0.
     */
    private static int orderPos(int catalogIdx) {
        for (int i = 0; i < 10; i++)
            if (Data.CAR_ORDER[i] == catalogIdx) return i;
        return 0;
    }

    /**
     * Display position 0–9 of the car shown in the garage.
     */
    private int garagePos;
    /**
     * Positive values push the image right; step decays it to 0.
     */
    private float garageSlide; // Wisch-Versatz in Pixeln; zieht nach

    private void showCar(int pos) {
        // A higher position slides in from the right, a lower one from the left.
        showCar(pos, pos > garagePos ? -1 : 1);
    }

    private void showCar(int pos, float dir) {
        // Re-selecting the shown car does nothing; otherwise the new car starts 55 % of the width
        // off-centre on the side it comes from.
        if (pos == garagePos) return;
        garagePos = pos;
        // neues Auto gleitet von der Gegenseite herein
        garageSlide = (dir < 0 ? 1 : -1) * viewWidth * 0.55f;
    }

    private void shopCars(float y, float botY) {
        float L = left(), R = right(), gap = tileSize * 0.4f,
                panW = R - L;
        int ci = Data.CAR_ORDER[garagePos]; // Katalogindex des angezeigten Autos
        boolean isActive = save.car == ci, owned = save.owns(ci);

        // 5x2-Raster der ganzen Flotte unten
        float cg = tileSize * 0.3f, cw = (panW - cg * 4) / 5,
                ch = Math.min(cw * 0.78f, tileSize * 2.6f),
                gy = botY - ch * 2 - cg;
        for (int i = 0; i < 10; i++) {
            int idx = Data.CAR_ORDER[i];
            float x0 = L + (i % 5) * (cw + cg), y0 = gy + (i / 5) * (ch + cg);
            carTile(B_GTHUMB0 + i, idx, x0, y0, x0 + cw, y0 + ch,
                    i == garagePos);
        }

        // Aktionsknopf ueber dem Raster
        float cy = gy - gap * 1.5f, bh = tileSize * 2.3f;
        // The button id carries the catalog index: in use it is disabled, owned it selects, else
        // it buys with the price drawn inside.
        if (isActive) ui.button(B_CAR0 + ci, "Im Einsatz",
                17, L, cy - bh, R, cy, Ui.SECONDARY, false);
        else if (owned) ui.button(B_CAR0 + ci, "Auswählen",
                17, L, cy - bh, R, cy, Ui.SUCCESS, true);
        else {
            boolean ok = save.coins >= Data.CAR_PRICE[ci];
            ui.button(B_CAR0 + ci, ok ? "Kaufen" : "Zu wenig Münzen",
                    ok ? -1 : 16, L, cy - bh, R, cy, Ui.PRIMARY, ok);
            String price = String.format(Locale.GERMANY, "%,d", Data.CAR_PRICE[ci]);
            float mid = (cy - bh + cy) / 2,
                    tw = ui.numberWidth(price, tileSize * 0.85f);
            ui.coin(R - tileSize * 1.1f - tw - tileSize * 0.55f, mid, tileSize * 0.45f);
            ui.number(price, R - tileSize * 0.9f,
                    mid + tileSize * 0.3f, tileSize * 0.85f,
                    ok ? Ui.TEXT : Ui.TEXT3, Align.RIGHT, false);
        }

        // Werte des Autos
        String[] nm = {"Handling", "Panzerung", "Tempo"};
        float[] sv = {Data.statHandling(ci), Data.statArmor(ci),
                Data.statSpeed(ci)};
        int[] sc = {Ui.SKY, Ui.GREEN, Ui.ACCENT};
        float sy = cy - bh - gap * 1.2f - tileSize * 2.0f;
        for (int i = 0; i < 3; i++) {
            float yy = sy + i * tileSize * 0.95f;
            ui.caps(nm[i], L + tileSize * 0.2f, yy + tileSize * 0.2f,
                    tileSize * 0.5f, Ui.TEXT3, Align.LEFT);
            ui.bar(L + tileSize * 3.6f, yy - tileSize * 0.04f,
                    R - tileSize * 0.2f,
                    yy + tileSize * 0.22f, sv[i], Ui.alpha(sc[i], 0.7f),
                    sc[i]);
        }
        float nameY = sy - tileSize * 1.9f;
        ui.text(Data.CAR_NAMES[ci].toUpperCase(Locale.GERMANY), L + tileSize * 0.2f, nameY,
                ui.display, tileSize * 1.7f, Ui.TEXT, Align.LEFT);
        ui.text(Data.CAR_DESC[ci], L + tileSize * 0.2f,
                nameY + tileSize * 0.9f, ui.body,
                tileSize * 0.62f, Ui.TEXT2, Align.LEFT);

        // grosses Vorschaubild zwischen Kopfzeile und Namen
        float vy0 = y, vy1 = nameY - tileSize * 1.9f;
        ui.panel(L, vy0, R, vy1);
        // The live drag adds to the settling slide so the picture follows the finger.
        float slide = garageSlide + dragX;
        canvas.save();
        canvas.clipRect(L, vy0, R, vy1);
        // Preview height is limited by the panel height and by width / 1.5.
        float mh = Math.min(vy1 - vy0 - tileSize * 0.4f,
                (panW - tileSize * 0.4f) / 1.5f);
        carImage(ci, viewWidth / 2f + slide, vy1 - tileSize * 0.1f, mh, owned);
        canvas.restore();
        // Blaetter-Pfeile; der rechte ist gespiegelt
        float ay = (vy0 + vy1) / 2 + tileSize * 0.3f;
        ui.iconButton(B_GPREV, 2, L + tileSize * 1.2f, ay, tileSize * 0.85f, Ui.SECONDARY, true);
        canvas.save();
        // Mirroring around the button's centre turns the same arrow icon into the "next" arrow.
        canvas.scale(-1, 1, R - tileSize * 1.2f, ay);
        ui.iconButton(B_GNEXT, 2, R - tileSize * 1.2f, ay, tileSize * 0.85f, Ui.SECONDARY, true);
        canvas.restore();
        ui.caps((garagePos + 1) + " / 10", R - tileSize * 0.7f, vy0 + tileSize * 1.1f,
                tileSize * 0.6f, Ui.TEXT2, Align.RIGHT);
        if (isActive) ui.chip("IM EINSATZ", 17, L + tileSize * 0.5f, vy0 + tileSize * 0.95f,
                tileSize * 1.25f, Ui.BG, Ui.ACCENT, false);
        else if (!owned) ui.chip("GESPERRT", 16, L + tileSize * 0.5f, vy0 + tileSize * 0.95f,
                tileSize * 1.25f, Ui.TEXT2, 872415231, false);
    }

    /** Kachel im Garagen-Raster */
    private void carTile(int id, int catalogIdx, float x0, float y0, float x1, float y1, boolean selected) {
        ui.reg(id, x0, y0, x1, y1, true);
        boolean p = ui.pressedId == id, owned = save.owns(catalogIdx);
        canvas.save();
        if (p) canvas.scale(0.93f, 0.93f, (x0 + x1) / 2, (y0 + y1) / 2);
        if (selected)
            ui.panelHi(x0, y0, x1, y1, Ui.ACCENT);
        else
            ui.panel(x0, y0, x1, y1, tileSize * 0.4f, Ui.SURFACE, Ui.STROKE);
        Bitmap ph = carPreview[catalogIdx];
        if (ph != null) {
            // The bitmap is sized to 1.05 × the tile height; if that is wider than 1.10 × the tile
            // width, it is fitted to that width instead, and then clipped to the tile.
            float h = (y1 - y0) * 1.05f, w = ph.getWidth() * h / ph.getHeight();
            if (w > (x1 - x0) * 1.10f) { // zu breit: auf Breite einpassen
                w = (x1 - x0) * 1.10f;
                h = ph.getHeight() * w / ph.getWidth();
            }
            float ccx = (x0 + x1) / 2, ccy = (y0 + y1) / 2 + (y1 - y0) * 0.04f;
            previewRect.set(ccx - w / 2, ccy - h / 2, ccx + w / 2,
                    ccy + h / 2);
            bmpPaint.setAlpha(owned ? 255 : 110); // verblasst, wenn gesperrt
            canvas.save();
            canvas.clipRect(x0, y0, x1, y1);
            canvas.drawBitmap(ph, null, previewRect, bmpPaint);
            canvas.restore();
        }
        if (!owned) ui.icon(16, x1 - tileSize * 0.45f, y0 + tileSize * 0.45f, tileSize * 0.6f,
                Ui.TEXT2);
        if (save.car == catalogIdx) ui.dot(x1 - tileSize * 0.4f, y0 + tileSize * 0.4f, tileSize * 0.20f, Ui.GREEN);
        canvas.restore();
    }

    /** Fahrzeugbild mit weichem Schatten; gedaempft, wenn gesperrt */
    private void carImage(int idx, float cx, float bottom, float h, boolean unlocked) {
        // The shadow oval is drawn even before a preview exists; width follows the bitmap's aspect
        // ratio at the given height.
        Bitmap ph = carPreview[idx];
        float top = bottom - h;
        Paint p = ui.p;
        p.setShader(null);
        p.setColor(0x66000000);
        canvas.drawOval(cx - h * 1.5f * 0.30f, top + h * 0.69f, cx + h * 1.5f * 0.30f, top + h * 0.80f, p);
        if (ph == null) return;
        float w = h * ph.getWidth() / ph.getHeight();
        previewRect.set(cx - w / 2, top, cx + w / 2, bottom);
        bmpPaint.setAlpha(unlocked ? 255 : 150);
        canvas.drawBitmap(ph, null, previewRect, bmpPaint);
    }

    /** Kartenhoehe gemaess Textumbruch der Beschreibung */
    private float upgradeCardHeight(String desc) {
        // Fixed 3.9 tiles plus 0.75 tiles for each wrapped line of the description.
        float txtW = right() - left() - tileSize * 3.6f,
                h = tileSize * 3.9f;
        h += ui.lines(desc, txtW, ui.body, tileSize * 0.58f) * tileSize * 0.75f;
        return h;
    }

    /** Upgrade-Karte mit Standardtext "Stufe lv/max" */
    private void upgradeCard(int id, int icon, int col, String name,
                             String desc, int lv, int max, int price,
                             float y0, float y1) {
        upgradeCard(id, icon, col, name, desc, lv, max, price,
                "Stufe " + lv + "/" + max, y0, y1);
    }

    /** Upgrade-Karte: Symbol, Name, Beschreibung, Stufenanzeige und Kaufknopf */
    private void upgradeCard(int id, int icon, int col, String name,
                             String desc, int lv, int max, int price,
                             String lvTxt, float y0, float y1) {
        float L = left(), R = right();
        ui.panel(L, y0, R, y1);
        ui.iconDisc(icon, L + tileSize * 1.45f, y0 + tileSize * 1.55f,
                tileSize * 0.85f, col);
        float tx = L + tileSize * 2.8f;
        ui.text(name.toUpperCase(Locale.GERMANY), tx, y0 + tileSize * 1.35f, ui.heading,
                tileSize * 1.0f, Ui.TEXT, Align.LEFT);
        ui.wrap(desc, tx, y0 + tileSize * 2.15f, R - tx - tileSize * 0.8f,
                ui.body, tileSize * 0.58f, Ui.TEXT2, Align.LEFT);
        // Fortschritt und Preis in der Fusszeile
        float foot = y1 - tileSize * 1.15f;
        float after;
        // Up to six levels show as pips, more as a bar; "after" is the x where the level text
        // starts.
        if (max <= 6) {
            float sw = tileSize * 0.85f, sg = tileSize * 0.32f;
            ui.pips(tx, foot, max, lv, sw, sg, col);
            after = tx + max * sw + (max - 1) * tileSize * 0.144f + tileSize * 0.35f;
        } else { // viele Stufen: Balken statt Punkte
            ui.bar(tx, foot - tileSize * 0.16f, tx + tileSize * 5.2f,
                    foot + tileSize * 0.16f, lv / (float) max, Ui.alpha(col, 0.7f), col);
            after = tx + tileSize * 5.55f;
        }
        ui.caps(lvTxt, after, foot + tileSize * 0.2f, tileSize * 0.5f,
                Ui.TEXT3, Align.LEFT);
        // At the cap a MAX chip replaces the price button.
        if (lv >= max)
            ui.chip("MAX", 17, R - tileSize * 0.7f, foot,
                    tileSize * 1.35f, Ui.BG, Ui.AMBER, true);
        else
            priceButton(id, price, R - tileSize * 0.7f, foot,
                    save.coins >= price);
    }

    private void shopTuning(float y, float botY) {
        int ci = save.car;
        float gap = tileSize * 0.4f;
        float total = 0;
        for (int i = 0; i < 4; i++)
            total += upgradeCardHeight(Data.TUNE_DESC[i]) + gap;
        float y0 = botY - total;
        // Autobild nur, wenn ueber den Karten Platz ist
        if (y0 - y > tileSize * 3.0f) {
            carImage(ci, viewWidth / 2f, y0 + tileSize * 0.2f,
                    Math.min((y0 - y) * 1.05f, (right() - left()) / 1.5f), true);
            ui.section("Tuning für", left() + tileSize * 0.2f, y + tileSize * 0.6f);
            ui.text(Data.CAR_NAMES[ci].toUpperCase(Locale.GERMANY), left() + tileSize * 0.2f,
                    y + tileSize * 1.65f, ui.heading, tileSize * 1.1f,
                    Ui.TEXT, Align.LEFT);
        }
        y = y0 + gap;
        for (int i = 0; i < 4; i++) {
            int lv = save.tune[ci][i];
            float h = upgradeCardHeight(Data.TUNE_DESC[i]);
            upgradeCard(B_TUNE0 + i, TUNE_ICON[i], TUNE_COLOR[i],
                    Data.TUNE_NAMES[i], Data.TUNE_DESC[i], lv, 5,
                    Data.tunePrice(ci, i, lv), y, y + h);
            y += h + gap;
        }
    }

    private void shopUpgrades(float y, float botY) {
        float L = left(), gap = tileSize * 0.4f;
        ui.section("Gilt für alle Autos", L + tileSize * 0.2f, y + tileSize * 0.6f);
        y += tileSize * 1.2f;
        for (int i = 1; i < 5; i++) { // Index 0 wird hier nicht angeboten
            float h = upgradeCardHeight(Data.UPG_DESC[i]);
            int lv = save.upg[i], mx = Data.upgMax(i);
            // Upgrade 4 shows bolt counts instead of levels.
            String lvTxt = i == 4
                    ? Data.electroBolts(lv) + "/" + Data.electroBolts(mx)
                    + " Blitze" : "Stufe " + lv + "/" + mx;
            upgradeCard(B_UPG0 + i, UPG_ICON[i], UPG_COLOR[i],
                    Data.UPG_NAMES[i], Data.UPG_DESC[i], lv, mx,
                    Data.upgPrice(i, lv), lvTxt, y, y + h);
            y += h + gap;
        }
    }

    private void shopPowers(float y, float botY) {
        float H = tileSize * 4.6f, gap = tileSize * 0.4f;
        float L = left(), R = right();
        for (int i = 0; i < 3; i++) {
            float y0 = y + i * (H + gap), y1 = y0 + H;
            ui.panel(L, y0, R, y1);
            ui.iconDisc(PW_ICON[i], L + tileSize * 1.6f, y0 + H / 2,
                    tileSize * 1.0f, PW_COLOR[i]);
            float tx = L + tileSize * 3.1f;
            String nm = Data.PW_NAMES[i].toUpperCase(Locale.GERMANY);
            ui.text(nm, tx, y0 + tileSize * 1.5f, ui.heading, tileSize * 1.0f, Ui.TEXT, Align.LEFT);
            ui.badge("×" + save.pw[i], tx + ui.measure(nm, ui.heading, tileSize * 1.0f) + tileSize * 0.8f,
                    y0 + tileSize * 1.17f, tileSize * 0.85f, 872415231, Ui.TEXT);
            String desc = Data.PW_DESC[i];
            // The electro text follows the current bolt count, with a singular form for one bolt.
            if (i == 1) { // Elektroschock: Text nach Anzahl der Blitze
                int b = Data.electroBolts(save.upg[4]);
                desc = (b == 1 ? "1 Blitz grillt den nächsten Zombie"
                        : b + " Blitze grillen die nächsten Zombies")
                        + " (mehr unter Extras)";
            }
            ui.wrap(desc, tx, y0 + tileSize * 2.3f, R - tx - tileSize * 0.8f, ui.body,
                    tileSize * 0.6f, Ui.TEXT2, Align.LEFT);
            priceButton(B_BUYPW0 + i, Data.PW_PRICE[i], R - tileSize * 0.7f, y1 - tileSize * 1.2f,
                    save.coins >= Data.PW_PRICE[i]);
        }
        float fy = y + 3 * (H + gap);
        ui.icon(49, L + tileSize * 0.55f, fy + tileSize * 0.55f,
                tileSize * 0.9f, Ui.TEXT3);
        ui.wrap("Power-ups setzt du während der Fahrt per Tipp auf die "
                        + "Knöpfe rechts ein. Die Stern-Leiste links löst außerdem "
                        + "automatisch Nitro oder Elektroschock aus.",
                L + tileSize * 1.3f, fy + tileSize * 0.8f, R - L - tileSize * 1.5f,
                ui.body, tileSize * 0.62f, Ui.TEXT2, Align.LEFT);
    }

    // ---- Shop ----------------------------------------------------------

    private void storeScreen() {
        float y = ui.header(B_BACK, "Shop",
                "Bezahlt über Google Play", save.coins);
        float L = left(), R = right(), gap = tileSize * 0.45f;
        y += tileSize * 0.5f;
        float tx = L + tileSize * 3.1f;
        boolean linked = store.linked();
        // Preview mode shows a notice banner; otherwise, without a linked account, a banner
        // explains linking, with a link button only when store.games exists.
        if (store.preview()) {
            float h = tileSize * 2.9f
                    + ui.lines("Der Shop ist noch in Vorbereitung und nur f"
                            + "ür dich sichtbar. Bald kannst du hier über "
                            + "Google Play einkaufen – dafür verknüpfst du "
                            + "dann dein Google-Konto.",
                            R - tx - tileSize * 0.8f, ui.body,
                            tileSize * 0.6f) * tileSize * 0.78f;
            ui.panelHi(L, y, R, y + h, Ui.VIOLET);
            ui.iconDisc(50, L + tileSize * 1.6f,
                    y + tileSize * 1.75f, tileSize * 1.0f, Ui.VIOLET);
            ui.text("VORSCHAU", tx, y + tileSize * 1.5f, ui.heading,
                    tileSize * 1.0f, Ui.TEXT, Align.LEFT);
            ui.wrap("Der Shop ist noch in Vorbereitung und nur für dich "
                            + "sichtbar. Bald kannst du hier über Google Play "
                            + "einkaufen – dafür verknüpfst du dann dein "
                            + "Google-Konto.",
                    tx, y + tileSize * 2.3f, R - tx - tileSize * 0.8f,
                    ui.body, tileSize * 0.6f, Ui.TEXT2, Align.LEFT);
            y += h + gap;
        } else if (!linked) {
            String why = store.games != null
                    ? "Käufe sind möglich, sobald dein Spielstand mit deinem "
                            + "Google-Play-Konto verknüpft ist. So gehen "
                            + "gekaufte Artikel nie verloren – auch nicht auf "
                            + "einem neuen Handy."
                    : "Käufe brauchen ein verknüpftes Google-Play-Konto; "
                            + "Google Play Spiele ist auf diesem Gerät nicht "
                            + "verfügbar.";
            // Extra height leaves room for the link button when it is shown.
            float h = tileSize * (store.games != null ? 5.6f : 3.4f)
                    + ui.lines(why, R - tx - tileSize * 0.8f, ui.body,
                    tileSize * 0.6f) * tileSize * 0.78f;
            ui.panelHi(L, y, R, y + h, Ui.SKY);
            ui.iconDisc(51, L + tileSize * 1.6f,
                    y + tileSize * 1.75f, tileSize * 1.0f, Ui.SKY);
            ui.text("GOOGLE-KONTO VERKNÜPFEN", tx, y + tileSize * 1.5f,
                    ui.heading, tileSize * 1.0f, Ui.TEXT, Align.LEFT);
            float my = ui.wrap(why, tx, y + tileSize * 2.3f,
                    R - tx - tileSize * 0.8f, ui.body, tileSize * 0.6f,
                    Ui.TEXT2, Align.LEFT);
            if (store.games != null) {
                ui.button(B_LINK, store.linking ? "Verbinde …"
                        : "Mit Google Play verknüpfen", 51,
                        tx, my + tileSize * 0.1f, R - tileSize * 0.7f,
                        my + tileSize * 1.9f, Ui.PRIMARY, !store.linking);
            }
            y += h + gap;
        }
        // Artikel
        for (int i = 0; i < Data.SHOP_ID.length; i++) {
            boolean owned = store.owned(i);
            boolean once = Data.SHOP_ONCE[i];
            float h = tileSize * 4.0f
                    + ui.lines(Data.SHOP_DESC[i], R - tx - tileSize * 0.8f,
                    ui.body, tileSize * 0.6f) * tileSize * 0.78f;
            if (owned) ui.panelHi(L, y, R, y + h, Ui.GREEN);
            else ui.panel(L, y, R, y + h);
            ui.iconDisc(once ? 39 : 43,
                    L + tileSize * 1.6f, y + tileSize * 1.75f,
                    tileSize * 1.0f, once ? Ui.GREEN : Ui.AMBER);
            ui.text(Data.SHOP_NAME[i].toUpperCase(Locale.GERMANY), tx,
                    y + tileSize * 1.5f, ui.heading, tileSize * 1.0f,
                    Ui.TEXT, Align.LEFT);
            ui.wrap(Data.SHOP_DESC[i], tx, y + tileSize * 2.3f,
                    R - tx - tileSize * 0.8f, ui.body, tileSize * 0.6f,
                    Ui.TEXT2, Align.LEFT);
            float cyb = y + h - tileSize * 1.15f;
            if (owned) {
                ui.chip("AKTIV", 17, R - tileSize * 0.7f, cyb,
                        tileSize * 1.35f, Ui.BG, Ui.GREEN, true);
            } else {
                // laufender Kauf zeigt "…" statt Preis
                String cap = Data.SHOP_ID[i].equals(store.buying)
                        ? "…" : store.price(i);
                float tw = ui.measure(cap.toUpperCase(Locale.GERMANY),
                        ui.heading, tileSize * 0.7f);
                ui.button(B_BUY0 + i, cap, 52,
                        R - tileSize * 0.7f - (tw + tileSize * 3.4f),
                        cyb - tileSize * 0.9f, R - tileSize * 0.7f,
                        cyb + tileSize * 0.9f, Ui.PRIMARY,
                        store.canBuy());
            }
            y += h + gap;
        }
        // The last store result, red for a failure and green otherwise.
        if (!store.msg.isEmpty()) {
            y = ui.wrap(store.msg, viewWidth / 2f, y + tileSize * 0.6f,
                    R - L - tileSize, ui.bodyBold, tileSize * 0.7f,
                    store.msgBad ? Ui.RED : Ui.GREEN, Align.CENTER)
                    + tileSize * 0.2f;
        }
        // Hinweis
        ui.icon(49, L + tileSize * 0.55f, y + tileSize * 0.6f,
                tileSize * 0.9f, Ui.TEXT3);
        ui.wrap("Käufe laufen über Google Play und gehören zu deinem "
                        + "Spielstand, der mit deinem Google-Konto verknüpft "
                        + "ist. So bleiben sie auch auf einem neuen Handy "
                        + "erhalten. Der Münzbonus gilt zusätzlich zum "
                        + "Münz-Magneten.",
                L + tileSize * 1.3f, y + tileSize * 0.85f,
                R - L - tileSize * 1.5f, ui.body, tileSize * 0.62f,
                Ui.TEXT2, Align.LEFT);
    }

    // ---- Missionen -----------------------------------------------------

    private void missionsScreen() {
        float y = ui.header(B_BACK, "Missionen", "Stufe " + (save.mTier + 1),
                save.coins);
        float L = left(), R = right(), gap = tileSize * 0.45f;
        y += tileSize * 0.3f;
        for (int i = 0; i < 3; i++) {
            boolean done = save.mDone[i];
            String t = Missions.text(save.mType[i], save.mTarget[i]);
            float rowW = R - L - tileSize * 3.7f;
            int n = ui.lines(t, rowW, ui.bodyBold, tileSize * 0.82f);
            // Card height follows the wrapped line count; done cards are a tile taller for the
            // claim button.
            float h = (done ? 4.9f : 3.9f) * tileSize + (n - 1)
                    * tileSize * 1.07f;
            if (done) ui.panelHi(L, y, R, y + h, Ui.GREEN);
            else ui.panel(L, y, R, y + h);
            int ic = done ? 17 : MISSION_ICON[save.mType[i]];
            ui.iconDisc(ic, L + tileSize * 1.5f, y + tileSize * 1.6f,
                    tileSize * 0.85f, done ? Ui.GREEN : Ui.ACCENT);
            float tx = L + tileSize * 2.9f;
            ui.wrap(t, tx, y + tileSize * 1.45f, R - tx - tileSize * 0.8f,
                    ui.bodyBold, tileSize * 0.82f, Ui.TEXT, Align.LEFT);
            if (done) ui.button(B_CLAIM0 + i, "Belohnung abholen",
                    19, tx, y + h - tileSize * 2.3f, R - tileSize * 0.7f,
                    y + h - tileSize * 0.6f, Ui.SUCCESS, true);
            else ui.chip("OFFEN", 31, tx, y + h - tileSize * 1.15f, tileSize * 1.2f,
                    Ui.TEXT2, Ui.STROKE, false);
            y += h + gap;
        }
        ui.icon(49, L + tileSize * 0.55f, y + tileSize * 0.6f,
                tileSize * 0.9f, Ui.TEXT3);
        ui.wrap("Jede Mission gilt für eine einzelne Fahrt. Erfüllte "
                        + "Missionen bringen eine Belohnungskiste, danach kommt "
                        + "eine neue, etwas schwerere Mission.",
                L + tileSize * 1.3f, y + tileSize * 0.85f, R - L - tileSize * 1.5f,
                ui.body, tileSize * 0.62f, Ui.TEXT2, Align.LEFT);
    }

    // ---- Kisten-Wahl ---------------------------------------------------

    private void crateScreen() {
        ui.coinPill(right(), ui.insetTop + tileSize * 1.25f, save.coins);
        boolean opened = cratePick >= 0;
        float cy = viewHeight * 0.24f;
        ui.caps(opened ? "Belohnung" : "Mission erfüllt",
                viewWidth / 2f, cy - tileSize * 2.3f, tileSize * 0.8f,
                Ui.TEXT2, Align.CENTER);
        ui.textShadow(opened ? "DEINE BELOHNUNG" : "WÄHLE EINE KISTE",
                viewWidth / 2f, cy, ui.display, tileSize * 2.2f, Ui.TEXT, Align.CENTER);
        float p = tileSize * 0.4f, cw = (right() - left() - p * 2) / 3,
                ch = cw * 1.3f, cy0 = viewHeight * 0.34f;
        for (int i = 0; i < 3; i++) {
            float x0 = left() + i * (cw + p), x1 = x0 + cw;
            // geschlossene Kisten wippen
            float bob = opened ? 0 : (float) Math.sin(time * 3 + i * 1.3f) * tileSize * 0.25f,
                    y0 = cy0 + bob, y1 = y0 + ch, kx = (x0 + x1) / 2;
            ui.reg(B_CRATE0 + i, x0, cy0, x1, cy0 + ch, !opened);
            if (!opened) {
                boolean pr = ui.pressedId == B_CRATE0 + i;
                canvas.save();
                if (pr) canvas.scale(0.94f, 0.94f, kx, (y0 + y1) / 2);
                ui.panelHi(x0, y0, x1, y1, Ui.ACCENT);
                ui.icon(20, kx, y0 + ch * 0.42f, cw * 0.62f, Ui.ACCENT, -1711314406,
                        tileSize * 0.6f);
                ui.text("?", kx, y1 - tileSize * 0.8f, ui.display, tileSize * 1.6f,
                        Ui.TEXT2, Align.CENTER);
                canvas.restore();
            } else {
                boolean picked = i == cratePick;
                // The chosen crate pops in from 85 % as ui.age restarts at the pick; the others
                // stay at 85 % and greyed.
                float pop = picked ? Ui.easeBack(ui.age / 0.45f) : 1f;
                canvas.save();
                canvas.scale(0.85f + 0.15f * pop, 0.85f + 0.15f * pop, kx, (y0 + y1) / 2);
                if (picked) ui.panelHi(x0, y0, x1, y1, crateColor(crate[i]));
                else ui.panel(x0, y0, x1, y1, tileSize * 0.6f, -2145969632, Ui.STROKE);
                int col = picked ? crateColor(crate[i]) : Ui.TEXT3;
                // Coin rewards are drawn through an alpha layer so the unchosen ones fade like the
                // icons.
                if (crate[i] <= 3) {
                    canvas.saveLayerAlpha(x0, y0, x1, y1, picked ? 255 : 110); // verblichen
                    ui.coin(kx, y0 + ch * 0.38f, cw * 0.20f);
                    canvas.restore();
                } else ui.icon(crateIcon(crate[i]), kx, y0 + ch * 0.38f,
                        cw * 0.5f, col, picked ? Ui.alpha(col, 0.6f) : 0, tileSize * 0.5f);
                ui.wrap(Missions.crateText(crate[i]), kx, y0 + ch * 0.72f,
                        cw - tileSize * 0.6f, ui.bodyBold, tileSize * 0.7f,
                        picked ? Ui.TEXT : Ui.TEXT3, Align.CENTER);
                canvas.restore();
            }
        }
        if (opened) {
            ui.button(B_CRATEDONE, "Einsammeln", 17, left() + tileSize, viewHeight * 0.72f,
                    right() - tileSize, viewHeight * 0.72f + tileSize * 2.5f, Ui.SUCCESS, true);
        } else
            ui.caps("Tippe auf eine Kiste", viewWidth / 2f, cy0 + ch + tileSize * 1.8f,
                    tileSize * 0.66f, Ui.TEXT3, Align.CENTER);
    }

    /** Kistenfarbe nach Belohnungsart */
    private static int crateColor(int reward) {
        // Rewards 0–3 are coins (amber), 4 accent, 5 sky, anything higher green; crateIcon uses
        // the same split.
        if (reward <= 3) return Ui.AMBER;
        if (reward == 4) return Ui.ACCENT;
        if (reward == 5) return Ui.SKY;
        return Ui.GREEN;
    }

    private static int crateIcon(int reward) {
        if (reward <= 3) return 43;
        if (reward == 4) return 9;
        if (reward == 5) return 8;
        return 10;
    }

    // ---- Rangliste -----------------------------------------------------

    private void leaderboardScreen() {
        float y = ui.header(B_BACK, "Rangliste", null, -1);
        float L = left(), R = right();
        ui.segmented(B_LBTAB0, new String[]{"Etappen", "Endlosfahrt"},
                new int[]{44, 7}, L, y + tileSize * 0.2f,
                R, y + tileSize * 2.1f, lbTab);
        float top = y + tileSize * 2.7f;
        float bot = bottom();
        float meTop = bot - tileSize * 4.6f;
        float listBot = meTop - tileSize * 0.4f;
        ui.panel(L, top, R, listBot);
        // While a new tab loads, the previous table stays on screen.
        Leaderboard.Table t = lbTable;
        float rowH = tileSize * 1.75f;
        float rowY0 = top + tileSize * 0.35f;
        if (lbLoading && t == null) {
            ui.caps("Lade …", viewWidth / 2f, top + tileSize * 2.2f,
                    tileSize * 0.8f, Ui.TEXT2, Align.CENTER);
        } else if (t != null && !t.error) {
            if (t.top.isEmpty()) {
                ui.icon(5, viewWidth / 2f, top + tileSize * 2.4f,
                        tileSize * 1.8f, Ui.TEXT3);
                ui.wrap("Noch keine Einträge. Sei der Erste!", viewWidth / 2f,
                        top + tileSize * 4.2f, R - L - tileSize * 2.0f,
                        ui.body, tileSize * 0.75f, Ui.TEXT2, Align.CENTER);
            } else {
                // Rows are limited to what fits above the own-entry panel.
                int maxRows = (int) ((listBot - rowY0 - tileSize * 0.3f) / rowH);
                // Farben fuer die Plaetze 1-3
                int[] medal = {Ui.AMBER, -3418655, -3110322};
                int i = 0;
                while (i < t.top.size() && i < maxRows) {
                    Leaderboard.Row row = t.top.get(i);
                    float ry = i * rowH + rowY0;
                    float rcy = ry + rowH / 2;
                    if (row.me) {
                        // eigene Zeile hervorheben
                        ui.p.setShader(null);
                        ui.p.setColor(788494874);
                        canvas.drawRoundRect(L + tileSize * 0.3f, ry + tileSize * 0.1f,
                                R - tileSize * 0.3f, ry + rowH - tileSize * 0.1f,
                                tileSize * 0.4f, tileSize * 0.4f, ui.p);
                    }
                    float rx = tileSize * 1.3f + L;
                    if (row.rank <= 3) {
                        ui.p.setColor(medal[row.rank - 1]);
                        canvas.drawCircle(rx, rcy, tileSize * 0.55f, ui.p);
                        ui.number(String.valueOf(row.rank), rx, rcy + tileSize * 0.25f,
                                tileSize * 0.7f, Ui.BG, Align.CENTER, false);
                    } else {
                        ui.number(String.valueOf(row.rank), rx, rcy + tileSize * 0.25f,
                                tileSize * 0.72f, Ui.TEXT2, Align.CENTER, false);
                    }
                    String nm = ui.fit(row.name, ui.bodyBold, tileSize * 0.78f,
                            R - L - tileSize * 8.5f);
                    ui.text(nm, L + tileSize * 2.4f, rcy + tileSize * 0.27f,
                            ui.bodyBold, tileSize * 0.78f,
                            row.me ? Ui.ACCENT_HI : Ui.TEXT, Align.LEFT);
                    if (lbTab == 0) {
                        // Etappen-Wertung: Etappe = score / 1000, Rest daneben
                        String scoreLow = String.valueOf(row.score % 1000);
                        ui.icon(11, R - tileSize * 0.95f, rcy, tileSize * 0.8f, Ui.AMBER);
                        float kw = ui.numberWidth(scoreLow, tileSize * 0.72f);
                        ui.number(scoreLow, R - tileSize * 1.45f, rcy + tileSize * 0.25f,
                                tileSize * 0.72f, Ui.TEXT, Align.RIGHT, false);
                        ui.caps("Etappe " + row.score / 1000,
                                R - tileSize * 1.45f - kw - tileSize * 0.5f,
                                rcy + tileSize * 0.22f, tileSize * 0.56f,
                                Ui.TEXT2, Align.RIGHT);
                    } else {
                        ui.number(Leaderboard.endlessText(row.score), R - tileSize * 0.8f,
                                rcy + tileSize * 0.25f, tileSize * 0.72f, Ui.TEXT,
                                Align.RIGHT, false);
                    }
                    i++;
                    // Trennlinie zwischen zwei fremden Zeilen
                    if (i < t.top.size() && i < maxRows && !row.me && !t.top.get(i).me) {
                        ui.p.setColor(352321535);
                        float ly = ry + rowH;
                        canvas.drawRect(L + tileSize * 2.4f, ly - 1,
                                R - tileSize * 0.8f, ly, ui.p);
                    }
                }
            }
        } else {
            ui.icon(45, viewWidth / 2f, top + tileSize * 2.4f,
                    tileSize * 1.8f, Ui.TEXT3);
            ui.wrap("Rangliste gerade nicht erreichbar. Bitte später noch einmal versuchen.",
                    viewWidth / 2f, top + tileSize * 4.2f, R - L - tileSize * 2.0f,
                    ui.body, tileSize * 0.7f, Ui.TEXT2, Align.CENTER);
        }
        // eigener Eintrag unten
        ui.panel(L, meTop, R, bot);
        // Rank text needs a name and a table without error where myRank is positive.
        String status = save.playerName.isEmpty() ? "Noch kein Fahrername"
                : t != null && !t.error && t.myRank > 0
                ? "Platz " + t.myRank + " von " + t.players : "Noch kein Eintrag";
        ui.iconDisc(21, L + tileSize * 1.3f, meTop + tileSize * 1.3f,
                tileSize * 0.7f, Ui.ACCENT);
        String me = save.playerName.isEmpty() ? "Du"
                : ui.fit(save.playerName, ui.heading, tileSize * 0.9f,
                R - L - tileSize * 4.0f);
        ui.text(me, L + tileSize * 2.4f, meTop + tileSize * 1.2f, ui.heading,
                tileSize * 0.9f, Ui.TEXT, Align.LEFT);
        ui.text(!lbMsg.isEmpty() ? lbMsg : status, L + tileSize * 2.4f,
                meTop + tileSize * 1.95f, ui.body, tileSize * 0.6f,
                Ui.TEXT2, Align.LEFT);
        ui.button(B_NAME, save.playerName.isEmpty() ? "Namen festlegen" : "Namen ändern",
                22, L + tileSize * 0.6f, bot - tileSize * 2.1f,
                R - tileSize * 0.6f, bot - tileSize * 0.5f,
                !save.playerName.isEmpty() ? Ui.SECONDARY : Ui.PRIMARY, true);
    }

    // ---- Einstellungen -------------------------------------------------

    private void settingsScreen() {
        float y = ui.header(B_BACK, "Einstellungen", null, -1);
        float L = left(), R = right(), p = tileSize * 0.8f;
        y += tileSize * 0.9f;
        ui.section("Steuerung", L + tileSize * 0.2f, y);
        y += tileSize * 0.5f;
        float panelW = R - L;
        String help = (save.tilt
                ? "Handy nach links und rechts kippen. Zum Kalibrieren das "
                        + "Handy in Spielhaltung halten."
                : "Finger auf den Bildschirm legen und seitlich ziehen.")
                .concat(" Kurven: beim Pfeil in Pfeilrichtung wischen.");
        // The panel grows with the wrapped help text.
        float h = ui.lines(help, panelW - p * 2, ui.body, tileSize * 0.6f) * tileSize * 0.78f
                + tileSize * 6.0f;

        ui.panel(L, y, R, y + h);
        float segY = y + p;
        ui.segmented(B_TILT0, new String[]{"Neigen", "Touch"},
                new int[]{25, 26},
                L + p, segY, R - p, segY + tileSize * 1.9f, save.tilt ? 0 : 1);
        float py = segY + tileSize * 2.9f;
        ui.icon(27, L + p + tileSize * 0.45f, py, tileSize * 0.9f,
                save.tilt ? Ui.TEXT : Ui.TEXT3);
        ui.text("Neigung kalibrieren", L + p + tileSize * 1.3f, py + tileSize * 0.25f,
                ui.bodyBold, tileSize * 0.72f,
                save.tilt ? Ui.TEXT : Ui.TEXT3, Align.LEFT);
        boolean done = calibMsgT > 0;
        // nach dem Kalibrieren kurz "Fertig"
        ui.button(B_CALIB, done ? "Fertig" : "Jetzt", done ? 17 : -1,
                R - p - tileSize * 4.2f, py - tileSize * 0.8f, R - p,
                py + tileSize * 0.8f, done ? Ui.SUCCESS : Ui.SECONDARY, save.tilt);
        ui.wrap(help, L + p, py + tileSize * 1.75f, panelW - p * 2, ui.body,
                tileSize * 0.6f, Ui.TEXT2, Align.LEFT);
        y += h + tileSize;

        ui.section("Ton & Vibration", L + tileSize * 0.2f, y);
        y += tileSize * 0.5f;
        float rowH = tileSize * 2.0f;
        ui.panel(L, y, R, y + rowH * 2);
        settingRow(B_SOUND, 23, "Soundeffekte", save.sound,
                L, y, R, y + rowH);
        ui.p.setShader(null);
        ui.p.setColor(352321535);
        canvas.drawRect(L + p, y + rowH - 1, R - p, y + rowH, ui.p);
        settingRow(B_HAPTICS, 24, "Vibration", save.haptics,
                L, y + rowH, R, y + rowH * 2);
        y += rowH * 2 + tileSize;

        // mit Google Play Spiele: Kontoverknuepfung, sonst Updates
        y = store.games != null ? playPanel(L, R, p, y) : updatePanel(L, R, p, y);

        // Asset-Credits am Ende
        ui.wrap("Grafik: Muscle Car „Fire GTO“ (OpenGameArt, CC-BY 3.0) · "
                        + "Flügeltürer „Car“ von Quaternius (Poly Pizza, CC-BY 3.0) "
                        + "· Zombie „Male City Zombie“ (OpenGameArt, CC0) · "
                        + "Poly Haven, ambientCG, Quaternius (CC0) · "
                        + "Schrift: Barlow (SIL OFL) · "
                        + "Symbole: Material Symbols (Apache 2.0)",
                viewWidth / 2f, Math.max(y + tileSize * 1.2f, bottom() - tileSize * 1.6f),
                R - L - tileSize, ui.body, tileSize * 0.5f, Ui.TEXT3, Align.CENTER);
    }

    private void settingRow(int id, int icon, String title, boolean on, float x0, float y0, float x1, float y1) {
        float p = tileSize * 0.8f, cy = (y0 + y1) / 2;
        ui.icon(icon, x0 + p + tileSize * 0.45f, cy, tileSize * 0.9f, Ui.TEXT);
        ui.text(title, x0 + p + tileSize * 1.3f, cy + tileSize * 0.25f, ui.bodyBold, tileSize * 0.72f, Ui.TEXT,
                Align.LEFT);
        ui.toggle(id, x0, y0, x1 - p, y1, on);
    }

    // Updates-Abschnitt in den Einstellungen
    private float updatePanel(float L, float R, float p, float y) {
        ui.section("Updates", L + tileSize * 0.2f, y);
        y += tileSize * 0.5f;
        String why = "Die App sucht regelmäßig auf updates.example nach neuen "
                + "Versionen und installiert sie, sobald du nicht spielst.";
        int bodyLines = ui.lines(why, R - L - p * 2, ui.body, tileSize * 0.6f);
        // showBtn uses the same conditions as the two buttons below, so the reserved height
        // matches what is drawn.
        boolean showBtn = !canInstall || (Updater.readyCode > 0
                && !Updater.readyName.equals(verName));
        float h = tileSize * (5.2f) + bodyLines * tileSize * 0.78f
                + (showBtn ? tileSize * 2.3f : 0);
        ui.panel(L, y, R, y + h);
        ui.iconDisc(28, L + p + tileSize * 0.6f, y + p + tileSize * 0.6f, tileSize * 0.6f, Ui.SKY);
        ui.text("Version " + verName, L + p + tileSize * 1.6f, y + p + tileSize * 0.5f, ui.bodyBold, tileSize * 0.72f,
                Ui.TEXT, Align.LEFT);
        ui.text(Updater.status.isEmpty() ? "–" : Updater.status, L + p + tileSize * 1.6f, y + p + tileSize * 1.2f,
                ui.body, tileSize * 0.6f, Ui.SKY, Align.LEFT);
        float ty = ui.wrap(why, L + p, y + p + tileSize * 2.4f, R - L - p * 2, ui.body, tileSize * 0.6f, Ui.TEXT2,
                Align.LEFT);
        ui.button(B_CHECKUPD, "Nach Updates suchen", 29,
                L + p, ty, R - p, ty + tileSize * 1.8f, Ui.SECONDARY, true);
        if (!canInstall) {
            ui.button(B_ALLOWUPD, "Auto-Updates erlauben", 28,
                    L + p, ty + tileSize * 2.3f, R - p, ty + tileSize * 4.1f, Ui.PRIMARY, true);
        } else if (Updater.readyCode > 0 && !Updater.readyName.equals(verName)) {
            ui.button(B_INSTALL, "Update " + Updater.readyName + " installieren",
                    28, L + p, ty + tileSize * 2.3f, R - p,
                    ty + tileSize * 4.1f, Ui.PRIMARY, true);
        }
        return y + h;
    }

    // Google-Play-Abschnitt in den Einstellungen
    private float playPanel(float L, float R, float p, float y) {
        ui.section("Google Play", L + tileSize * 0.2f, y);
        y += tileSize * 0.5f;
        boolean hasGames = store.games != null;
        boolean linked = !save.playName.isEmpty();
        String why = linked
                ? "Spielstand und Käufe sind mit deinem Google-Konto verbunden "
                + "und bleiben auch auf einem neuen Handy erhalten."
                : "Verknüpfe deinen Spielstand mit deinem Google-Konto – das "
                + "ist auch Voraussetzung für Käufe im Shop. Fortschritt und "
                + "Käufe bleiben dann auch auf einem neuen Handy erhalten.";
        float innerW = R - L - p * 2;
        int bodyLines = ui.lines(why, innerW, ui.body, tileSize * 0.6f);
        int msgLines = store.msg.isEmpty() ? 0
                : ui.lines(store.msg, innerW, ui.bodyBold, tileSize * 0.6f);
        // Without a client only the header line is shown; with one the text, message and button
        // are added.
        float h = tileSize * 2.9f
                + (hasGames ? bodyLines * tileSize * 0.78f
                + msgLines * tileSize * 0.78f + tileSize * 3.2f : 0);
        ui.panel(L, y, R, y + h);
        ui.iconDisc(51, L + p + tileSize * 0.6f,
                y + p + tileSize * 0.6f, tileSize * 0.6f,
                linked ? Ui.GREEN : Ui.SKY);
        // langer Kontoname wird gekuerzt
        String st = hasGames ? (linked ? "Verknüpft: " + save.playName
                : "Nicht verknüpft") : "Google Play";
        st = ui.fit(st, ui.bodyBold, tileSize * 0.72f,
                innerW - tileSize * 1.6f);
        ui.text(st, L + p + tileSize * 1.6f, y + p + tileSize * 0.5f,
                ui.bodyBold, tileSize * 0.72f, Ui.TEXT, Align.LEFT);
        ui.text("Version " + verName, L + p + tileSize * 1.6f,
                y + p + tileSize * 1.2f, ui.body, tileSize * 0.6f,
                Ui.TEXT2, Align.LEFT);
        if (hasGames) {
            float ty = ui.wrap(why, L + p, y + p + tileSize * 2.4f,
                    innerW, ui.body, tileSize * 0.6f, Ui.TEXT2, Align.LEFT);
            if (msgLines > 0) {
                ty = ui.wrap(store.msg, L + p, ty, innerW, ui.bodyBold,
                        tileSize * 0.6f, store.msgBad ? Ui.RED
                                : Ui.GREEN, Align.LEFT);
            }
            String cap = linked ? "Verknüpft"
                    : (store.linking ? "Verbinde …"
                            : "Mit Google Play verknüpfen");
            ui.button(B_LINK, cap, 51, L + p, ty - tileSize * 0.1f,
                    R - p, ty + tileSize * 1.7f,
                    linked ? Ui.SECONDARY : Ui.PRIMARY,
                    !linked && !store.linking);
        }
        return y + h;
    }

    // Update-Screen: eigener Screen, weil die App sich bei der Installation schliesst
    private void updateScreen() {
        float L = left() + tileSize * 0.4f, R = right() - tileSize * 0.4f;
        float cx = viewWidth / 2f, y = viewHeight * 0.30f;
        int phase = Updater.phase;
        // stale means a downloaded build newer than the installed one. Phase 2 is downloading, 5
        // waits for confirmation, 6 has failed and 1 is checking.
        boolean stale = Updater.readyCode > verCode;
        boolean failed = phase == 6;
        boolean gated = phase == 5;
        boolean needsAllow = stale && !canInstall && !failed;
        boolean busy = stale && canInstall && !failed && !gated;
        // leicht pulsierendes Symbol
        float bob = (float) Math.sin(time * 3) * 0.04f;
        ui.iconDisc(28, cx, y, tileSize * 1.9f * (1 + bob),
                failed ? Ui.RED : Ui.ACCENT);
        y += tileSize * 4.2f;
        ui.textShadow("UPDATE", cx, y, ui.display, tileSize * 3.0f, Ui.TEXT, Align.CENTER);
        y += tileSize * 1.3f;
        ui.caps("Version " + Updater.latestName + " ist da", cx,
                y, tileSize * 0.8f, Ui.ACCENT_HI, Align.CENTER);
        y += tileSize * 1.8f;
        // Fortschritt: echt beim Laden, laufender Balken beim Pruefen/Installieren
        float x0 = L + tileSize, x1 = R - tileSize, by = y + tileSize * 0.45f;
        if (phase == 2)
            ui.bar(x0, y, x1, by, Updater.progress, Ui.ACCENT_LO, Ui.ACCENT_HI);
        else if (busy || gated || phase == 1) {
            ui.bar(x0, y, x1, by, 0, Ui.ACCENT_LO, Ui.ACCENT_HI);
            // The stripe covers 30 % of the bar and sweeps from −0.3 to 1.0 of its width every 1.3
            // / 0.7 ≈ 1.86 s, clipped to the bar.
            float rs = x1 - x0, t = ((time * 0.7f) % 1.3f - 0.3f) * rs;
            canvas.save();
            canvas.clipRect(x0, y, x1, by);
            ui.bar(x0 + t, y, x0 + t + rs * 0.3f, by, 1, Ui.ACCENT_LO, Ui.ACCENT_HI);
            canvas.restore();
        } else
            ui.bar(x0, y, x1, by, stale ? 1 : 0, failed ? Ui.RED_LO : Ui.ACCENT_LO, failed ? Ui.RED : Ui.ACCENT_HI);
        y = by + tileSize * 1.4f;
        // Status text in priority order: failure, download percentage, missing permission,
        // confirmation, installing, otherwise searching.
        String what = failed ? "Fehlgeschlagen: " + Updater.error
                : phase == 2
                ? "Wird geladen … " + Math.round(Updater.progress * 100) + " %"
                : needsAllow ? "Geladen – Installation noch nicht erlaubt"
                : gated ? "Bitte die Installation bestätigen"
                : busy ? "Wird installiert …" : "Suche nach dem Update …";
        ui.text(what, cx, y, ui.bodyBold, tileSize * 0.8f,
                failed ? Ui.RED : Ui.TEXT, Align.CENTER);
        y += tileSize * 1.3f;
        String hint = needsAllow ? "Einmalig „Installation aus dieser Quelle "
                + "erlauben“ aktivieren – danach geht es automatisch weiter."
                : "Roadkill schließt sich während der Installation kurz. Danach "
                + "einfach wieder öffnen – dein Spielstand bleibt erhalten.";
        ui.wrap(hint, cx, y, R - L - tileSize * 2, ui.body,
                tileSize * 0.66f, Ui.TEXT2, Align.CENTER);
        if (needsAllow)
            ui.button(B_ALLOWUPD, "Installation erlauben", 3,
                    L + tileSize, viewHeight * 0.72f, R - tileSize,
                    viewHeight * 0.72f + tileSize * 2.5f, Ui.PRIMARY, true);
        else if (failed || gated)
            ui.button(B_UPDRETRY, "Nochmal versuchen", 29,
                    L + tileSize, viewHeight * 0.72f, R - tileSize,
                    viewHeight * 0.72f + tileSize * 2.5f, Ui.PRIMARY, true);
        ui.caps("Installiert: v" + verName, cx, bottom(), tileSize * 0.55f, Ui.TEXT3, Align.CENTER);
    }

}
