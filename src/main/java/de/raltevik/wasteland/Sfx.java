/*
 * Synthesizes ten effects as 16-bit mono PCM at 22050 Hz and caches each as a WAV file. Each file
 * is then loaded into a SoundPool. Loading is asynchronous, so an effect stays silent until the
 * load callback marks it ready. play() fires one-shot effects with a small random pitch change.
 * engine() starts, retunes or stops the single looping engine stream. The on flag mutes both
 * paths.
 */
package de.raltevik.wasteland;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/** Procedural sound effects: synthesized into small WAV files in the cache dir,
 *  played via SoundPool. All effects are short impulses except the looping
 *  engine stream, whose playback rate tracks revs. */
final class Sfx {
    /**
     * Each constant indexes ids and loaded and selects the synth branch; N is the effect count.
     */
    static final int SPLAT = 0, CRASH = 1, COIN = 2, POWER = 3, ZAP = 4, BOOM = 5,
                     SKID = 6, CLICK = 7, ENGINE = 8, SHOT = 9, N = 10;
    private static final int RATE = 22050;
    private final int[] ids = new int[N];
    private final boolean[] loaded = new boolean[N];
    private final Random random = new Random();
    private final SoundPool sp;
    /**
     * 0 means no engine stream is playing; SoundPool also returns 0 when play fails.
     */
    private int engineStream;
    volatile boolean on = true;

    Sfx(Context c) {
        sp = new SoundPool.Builder().setMaxStreams(12).setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        sp.setOnLoadCompleteListener((pool, id, status) -> {
            // Maps the pool's sample id back to its effect index; status 0 means the load
            // succeeded.
            for (int i = 0; i < N; i++) if (ids[i] == id && status == 0) loaded[i] = true;
        });
        File dir = new File(c.getCacheDir(), "sfx");
        dir.mkdirs();
        for (int i = 0; i < N; i++) {
            // An existing file is reused as is, so a changed synth only takes effect under a new
            // file name.
            File f = new File(dir, "s" + i + "_v1.wav");
            try {
                if (!f.exists()) write(f, synth(i));
                // If the write or load fails, ids[i] stays 0 and loaded[i] stays false, so play()
                // skips that effect.
                ids[i] = sp.load(f.getPath(), 1);
            } catch (IOException ignored) {}
        }
    }

    void play(int s) {
        if (!on || !loaded[s]) return;
        float vol = s == CLICK ? 0.5f : s == SHOT ? 0.45f : 0.85f;
        // The playback rate varies randomly between 0.92 and 1.08, with priority 1 and no looping.
        sp.play(ids[s], vol, vol, 1, 0, 0.92f + random.nextFloat() * 0.16f);
    }

    /**
     * The parameter shadows the field; the engine plays only while both are true.
     */
    void engine(boolean on, float rate) {
        if (!on || !this.on || !loaded[ENGINE]) {
            if (engineStream != 0) { sp.stop(engineStream); engineStream = 0; }
            return;
        }
        // Clamped to 0.5–2, so a requested 3 plays at 2.
        rate = Math.max(0.5f, Math.min(2f, rate));
        // A loop count of -1 repeats until stopped.
        if (engineStream == 0) engineStream = sp.play(ids[ENGINE], 0.3f, 0.3f, 0, -1, rate);
        else sp.setRate(engineStream, rate);
    }

    private static short[] synth(int s) {
        // The fixed seed per effect makes the noise identical each time; COIN (2) uses seed 69.
        Random r = new Random(s * 31 + 7);
        float dur = s == COIN ? 0.16f : s == CLICK ? 0.035f : s == SPLAT ? 0.22f
                  : s == CRASH ? 0.5f : s == BOOM ? 0.9f : s == POWER ? 0.45f
                  : s == ZAP ? 0.4f : s == SKID ? 0.55f : s == SHOT ? 0.14f : 0.5f;
        // For example, COIN lasts 0.16 s, giving 3528 samples.
        int n = (int) (dur * RATE);
        short[] out = new short[n];
        float ph = 0, ph2 = 0, noiseLp = 0, note = 400, lp2 = 0;
        for (int i = 0; i < n; i++) {
            float t = i / (float) RATE;
            // Linear fade from 1 at the start to 0 at the end.
            float env = 1 - t / dur;
            float noise = r.nextFloat() * 2 - 1;
            float v;
            switch (s) {
                case SPLAT -> {     // wet impact: low thump + spattering noise bursts
                    // One-pole low-pass; a smaller coefficient gives darker noise, as in BOOM's
                    // 0.08.
                    noiseLp += (noise - noiseLp) * 0.25f;
                    // Phase accumulator whose pitch glides from 220 Hz to 66 Hz by the end at 0.22
                    // s.
                    ph += 2 * Math.PI * Math.max(60, 220 - 700 * t) / RATE;
                    v = noiseLp * 0.9f * (float) Math.exp(-18 * t) + (float) Math.sin(ph) * 0.6f * (float) Math.exp(-12 * t);
                }
                case CRASH -> {     // smash: filtered noise + clang
                    noiseLp += (noise - noiseLp) * 0.5f;
                    float clang = (float) (Math.sin(330 * Math.PI * 2 * t) * Math.sin(517 * Math.PI * 2 * t))
                        * (float) Math.exp(-9 * t);
                    v = (float) Math.exp(-6 * t) * noiseLp + clang * 0.4f;
                }
                case COIN -> {      // two quick rising tones
                    // Jumps from 1320 Hz to 1760 Hz after 60 ms.
                    note = t < 0.06f ? 1320 : 1760;
                    ph += 2 * Math.PI * note / RATE;
                    v = 0.3f * (Math.sin(ph) > 0 ? 1 : -1) * env;   // square wave
                }
                case POWER -> {     // ascending sweep
                    ph += 2 * Math.PI * (300 + 1500 * t / dur) / RATE;
                    v = 0.6f * (float) Math.sin(ph) * env * (0.7f + 0.3f * (float) Math.sin(50 * Math.PI * t));
                }
                case ZAP -> {       // random-pitch electric crackle
                    // Every 200 samples (about 9 ms), a new pitch between 80 and 980 Hz is picked.
                    if (i % 200 == 0) note = 80 + r.nextFloat() * 900;
                    // ph2 counts cycles, so its fractional part forms the sawtooth.
                    ph2 += note / RATE;
                    float saw = 2 * (ph2 - (float) Math.floor(ph2)) - 1;
                    v = 0.45f * saw * (float) Math.exp(-4 * t) + 0.2f * noise * (float) Math.exp(-4 * t);
                }
                case BOOM -> {      // explosion: low-passed noise + sub thump
                    noiseLp += (noise - noiseLp) * 0.08f;
                    v = 2.8f * noiseLp * (float) Math.exp(-4 * t)
                      + 0.6f * (float) Math.sin(55 * Math.PI * 2 * t) * (float) Math.exp(-6 * t);
                }
                case SKID -> {      // tire squeal: band-passed noise with wavering pitch
                    // Noise minus its low-pass is a high-pass. Low-passing that again leaves a
                    // band-pass.
                    float hp = noise - (noiseLp += (noise - noiseLp) * 0.3f);
                    lp2 += (hp - lp2) * 0.4f;
                    // A 30 ms fade-in avoids a click at the start.
                    float fade = Math.min(1, t / 0.03f) * env;
                    v = 1.1f * lp2 * fade
                      + 0.15f * (float) Math.sin(900 * Math.PI * 2 * t + 3 * Math.sin(7 * Math.PI * 2 * t)) * fade;
                }
                case CLICK -> v = 0.6f * (float) Math.sin(1000 * Math.PI * 2 * t) * (float) Math.exp(-120 * t);
                case SHOT -> {      // noise burst + fast tone chirp
                    noiseLp += (noise - noiseLp) * 0.55f;
                    v = 1.6f * noiseLp * (float) Math.exp(-45 * t)
                      + 0.7f * (float) Math.sin(95 * Math.PI * 2 * t) * (float) Math.exp(-30 * t);
                }
                default -> v = 0.3f * (float) Math.sin(80 * Math.PI * 2 * t)   // engine: fundamental + harmonics
                    + 0.2f * (float) Math.sin(160 * Math.PI * 2 * t + 1)
                    + 0.12f * (float) Math.sin(240 * Math.PI * 2 * t)
                    + 0.08f * ((t * 80 % 1) * 2 - 1);   // sawtooth rattle
            }
            // Clipped to ±1, then scaled to 32000, just under the 16-bit limit of 32767.
            out[i] = (short) (Math.max(-1, Math.min(1, v)) * 32000);
        }
        return out;
    }

    private static void write(File f, short[] pcm) throws IOException {
        // A 44-byte header is followed by 2 bytes per sample.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2)
            .order(ByteOrder.LITTLE_ENDIAN);
        // Canonical RIFF header: size 36 plus data bytes, PCM format 1, one channel, byte rate
        // RATE*2, block align 2 and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes())
         .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(pcm.length * 2);
        for (short x : pcm) b.putShort(x);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
    }
}
