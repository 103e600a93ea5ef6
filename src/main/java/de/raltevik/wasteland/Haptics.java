package de.raltevik.wasteland;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/** Vibrationsmuster je Ereignis: 0 Tipp, 1 Treffer, 2 Crash, 3 Explosion, 4 Erfolg, 5 Blitz, 6 Drift. */
final class Haptics {
    volatile boolean on;
    private final Vibrator vib;

    // Zeiten in ms (Pause, Puls, ...) und Staerken 0-255 je Muster
    private static final long[][] TIME = {
            {0, 12}, {0, 30}, {0, 70, 40, 90}, {0, 140, 30, 200},
            {0, 40, 70, 40, 70, 90}, {0, 20, 25, 20, 25, 20}, {0, 60}};
    private static final int[][] AMP = {
            {0, 70}, {0, 160}, {0, 255, 0, 190}, {0, 255, 0, 150},
            {0, 140, 0, 180, 0, 255}, {0, 210, 0, 210, 0, 210}, {0, 50}};

    Haptics(Context c) {
        vib = Build.VERSION.SDK_INT >= 31
                ? c.getSystemService(VibratorManager.class).getDefaultVibrator()
                : c.getSystemService(Vibrator.class);
    }

    void play(int kind) {
        if (!on) return;
        vib.vibrate(VibrationEffect.createWaveform(TIME[kind], AMP[kind], -1));
    }
}
