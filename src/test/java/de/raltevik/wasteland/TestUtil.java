package de.raltevik.wasteland;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Shared test helper: starts MainActivity, runs frames, taps GameView buttons, reads private state. */
final class TestUtil {
    static final int W = 1080, H = 2160;
    private static Bitmap bmp;
    /** Controller of the last start(): pause(), stop(), destroy() ... */
    static ActivityController<MainActivity> controller;

    private TestUtil() {}

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity start(GameServer server) {
        return start(new Intent(Intent.ACTION_MAIN), server);
    }

    static MainActivity start(Intent intent) {
        return start(intent, null);
    }

    /**
     * MainActivity through create/start/resume on a 1080x2160 screen, GameView laid out. Vsync is
     * paused at 16 ms: an unpaused Choreographer runs Scene3D's frame loop forever in idle().
     * Robolectric keeps the app's static fields from test to test, so those a new process starts
     * with are set back first, and the frame loop of the previous start (also from an earlier test)
     * is stopped: it would go on running its game in this one. The manifest's server setting points
     * at the test's own stand-in (none without one), so the first sync reaches no other program.
     */
    static MainActivity start(Intent intent, GameServer server) {
        if (controller != null) ((Scene3D) get(controller.get(), "scene")).pause();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("de.raltevik.wasteland.SERVER",
                        server == null ? "" : "http://127.0.0.1:" + server.port() + "/");
        GameView.simSpeed = 1;
        MainActivity.inRun = MainActivity.foreground = false;
        Updater.latestCode = Updater.readyCode = Updater.phase = 0;
        Updater.latestName = Updater.readyName = Updater.status = Updater.error = "";
        Updater.progress = 0;
        RuntimeEnvironment.setQualifiers("w360dp-h720dp-xxhdpi");
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = controller.get();
        GameView v = game(a);
        if (v.getWidth() != W || v.getHeight() != H) {
            v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, W, H);
        }
        draw(v);
        return a;
    }

    static GameView game(MainActivity a) {
        return get(a, "gameView");
    }

    /** Advances the main looper (Scene3D's frame loop runs GameView.frame) in 16 ms steps. */
    static void frames(float seconds) {
        for (int t = 0; t < seconds * 1000; t += 16) step();
    }

    /** As frames(seconds), and draws the view after each step (the HUD registers its buttons). */
    static void frames(GameView v, float seconds) {
        for (int t = 0; t < seconds * 1000; t += 16) {
            step();
            draw(v);
        }
    }

    /** One draw pass into an offscreen bitmap; Ui registers this frame's buttons. */
    static void draw(GameView v) {
        if (bmp == null || bmp.getWidth() != v.getWidth() || bmp.getHeight() != v.getHeight())
            bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                    Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
    }

    /** Draws, finds the enabled button with that id and taps its centre; false if not shown. */
    static boolean tap(GameView v, int id) {
        draw(v);
        Ui ui = get(v, "ui");
        for (int y = 4; y < v.getHeight(); y += 8)
            for (int x = 4; x < v.getWidth(); x += 8) {
                Ui.Btn b = ui.hit(x, y);
                if (b == null || b.id != id || !b.on) continue;
                float cx = b.r.centerX(), cy = b.r.centerY();
                if (ui.hit(cx, cy) != b) { cx = x; cy = y; }
                touch(v, MotionEvent.ACTION_DOWN, cx, cy);
                touch(v, MotionEvent.ACTION_UP, cx, cy);
                step();
                return true;
            }
        return false;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Back as the system delivers it to an app without predictive back (onBackPressed). */
    static void back(Activity a) {
        a.onBackPressed();
        step();
    }

    /**
     * One 16 ms step of the main looper: a vsync runs (layout passes lift their sync barrier, so
     * posted messages such as dialog clicks run too), and one game frame.
     */
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Steps the main looper (16 ms each) until cond holds; fails after 15 s of real time. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            step();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("waitFor: condition not met within 15 s");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static int screen(GameView v) {
        return get(v, "screen");
    }

    /** A private field of obj (or of its superclasses), e.g. get(gameView, "lbTable"). */
    @SuppressWarnings("unchecked")
    static <T> T get(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(obj);
            } catch (NoSuchFieldException e) {
                // next superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        throw new AssertionError("no field " + name);
    }
}
