package de.raltevik.wasteland;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app under Robolectric (run by `mvn -q test-compile exec:exec@start`, not by surefire):
 * game server stand-in on 8787 (its accounts get the flags of -Dflags=...), MainActivity with the
 * launch extras from -Dscreen=... etc., 3 s of frames, then the window into target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp {

    @Test public void start() throws Exception {
        GameServer server = new GameServer(8787, null, System.getProperty("flags", ""));
        server.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String k : new String[] {"screen", "tab", "sim", "car", "stage", "armor", "ram", "gun", "vulnerable",
                "alive", "tune", "upg", "test"}) {
            String v = System.getProperty(k, "");
            if (v.isEmpty()) continue;
            if (v.matches("-?\\d+")) intent.putExtra(k, Integer.parseInt(v));
            else if (v.equals("true") || v.equals("false")) intent.putExtra(k, Boolean.parseBoolean(v));
            else intent.putExtra(k, v);
        }
        // Frames only when the clock moves; otherwise the scene's frame loop never lets setup() return.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Activity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int t = 0; t < 3000; t += 16) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        View root = act.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
