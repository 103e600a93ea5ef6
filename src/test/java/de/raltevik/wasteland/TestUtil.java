package de.raltevik.wasteland;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** MainActivity through create/start/resume on a 1080x2160 screen, GameView laid out. */
    static MainActivity start(Intent intent) {
        RuntimeEnvironment.setQualifiers("w360dp-h720dp-xxhdpi");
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
        for (int t = 0; t < seconds * 1000; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** As frames(seconds), and draws the view after each step (the HUD registers its buttons). */
    static void frames(GameView v, float seconds) {
        for (int t = 0; t < seconds * 1000; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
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
                shadowOf(Looper.getMainLooper()).idle();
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

    /** The back key, pressed and released, as the system delivers it to the activity. */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted main-looper work until cond holds; fails after 10 s. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("waitFor: condition not met within 10 s");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static int screen(GameView v) {
        return get(v, "screen");
    }

    /** A private field of obj (or of its superclasses), e.g. get(gameView, "lbTable"). */
    @SuppressWarnings("unchecked")
    static <T> T get(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(obj);
            } catch (NoSuchFieldException e) {
                // weiter in der Oberklasse
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
