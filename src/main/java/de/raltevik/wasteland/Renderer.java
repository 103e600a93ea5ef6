/*
 * Draws short-lived 2D effects onto a Canvas above the 3D scene and advances their timers. The
 * effects are shell casings, flying splats, coin pop-ups, a sky-coloured flash, a low-health
 * vignette, a target marker and pop-up texts. Each effect lives in a fixed-size pool of parallel
 * arrays: casing(), splat(), coin(), bolt() and text() fill slots, update(dt) ages, moves or
 * removes them, and overlay() draws whatever is still alive. resize() supplies the view size and
 * builds the vignette shader, and setCar() supplies the car anchor that splat() and coin() place
 * their effects against. All drawing goes through one shared Paint, so each section sets the
 * style, colour and shader it needs.
 */
package de.raltevik.wasteland;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Random;

/**
 * Spezialeffekte ueber der 3D-Szene: Nitro-Streaks, Blitz, Huelsen-Partikel,
 * Schadens-Vignette, Zielmarkierung, Spritzer, Pop-up-Texte und Muenzen.
 */
final class Renderer {
    // Huelsen-Partikel (Pool mit Swap-Remove)
    private static final int MAXP = 120;
    private final float[] partX = new float[MAXP];
    private final float[] partY = new float[MAXP];
    private final float[] partVx = new float[MAXP];
    private final float[] partVy = new float[MAXP];
    private final float[] partLife = new float[MAXP];
    private final float[] partMaxLife = new float[MAXP];
    private final float[] partSize = new float[MAXP];
    /**
     * Only indices below partCount are live. Removal copies the last live particle into the freed
     * slot, so the order is not kept.
     */
    private int partCount;

    private static final int MAXS = 24;
    private final float[] splatX = new float[MAXS], splatY = new float[MAXS];
    private final float[] splatT = new float[MAXS];
    private int splatCount;
    private static final float COIN_LIFE = 1.0f;

    private static final int MAXC = 6;
    private final float[] coinT = new float[MAXC];
    private final float[] coinX = new float[MAXC];
    private final int[] coinN = new int[MAXC];

    /**
     * Set to 0.45 by bolt(). The flash is drawn only while it is above 0.33, which is the first
     * 0.12 s.
     */
    private float boltT;
    private static final float TEXT_LIFE = 1.5f;
    private static final int MAXT = 4;
    private final String[] textStr = new String[MAXT];
    private final float[] textT = new float[MAXT];
    private final float[] textY = new float[MAXT];
    private final int[] textColor = new int[MAXT];
    /**
     * Seconds since the current gun target was first seen. It drives the snap-in of the marker in
     * target().
     */
    private float lockT;
    private Object lastTarget;

    boolean demo = true;

    // View-Groesse + rote Vignette fuer niedrige Staerke
    int w = 1;
    int h = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private RadialGradient redVignette;
    private final float[] tmp = new float[3];

    boolean reticle;
    private final Ui ui;

    Renderer(Ui ui) {
        this.ui = ui;
    }

    void resize(int w, int h) {
        this.w = w;
        this.h = h;
        // The inner half of the radius is fully transparent and the colour reaches full alpha only
        // at the edge, so only the border is darkened. Until the first resize() this stays null,
        // and overlay() skips the vignette.
        redVignette = new RadialGradient(
                w / 2f, h * 0.45f, Math.max(w, h) * 0.62f,
                new int[]{0x00B0101E, 0x00B0101E, 0xFFB0101E},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    void clear() {
        partCount = 0;
        splatCount = 0;
        boltT = 0f;
        for (int i = 0; i < MAXT; i++) textT[i] = 0f;
        for (int i = 0; i < MAXC; i++) coinT[i] = 0f;
    }

    /** Auto-Position + Einheitsgroesse fuer Coins und Spritzer. */
    float carX, carY, carU = 40f;

    void setCar(float x, float y, float unit100) {
        carX = x;
        carY = y;
        // carU is stored as a hundredth of unit100, so unit100 = 0.4 gives the default 40.
        carU = unit100 * 100f;
    }

    /** Effekte vor dem HUD: Nitro-Streaks, Blitz, Partikel, Vignette, Ziel, Pop-ups. */
    void overlay(Canvas c, World world, float time, Scene3D.Projector proj) {
        // Nitro-Streaks
        if (world.nitroT > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(w * 0.005f);
            paint.setColor(0x80FFFFFF);
            // The twelve lines are re-randomised every frame, so the streaks flicker. Each line
            // starts 0.3 to 0.6 widths from the point (0.5w, 0.3h) and extends a further quarter
            // width outward.
            float cx = w * 0.5f, cy = h * 0.3f;
            for (int i = 0; i < 12; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                float r = w * (0.3f + rnd.nextFloat() * 0.3f);
                float len = w * (0.25f);
                c.drawLine(cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r,
                        cx + (float) Math.cos(ang) * (r + len), cy + (float) Math.sin(ang) * (r + len), paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        // Blitz
        if (boltT > 0.33f) {
            paint.setStyle(Paint.Style.FILL);
            // The alpha factor falls linearly with the timer. At boltT = 0.45 it is
            // (0.12/0.12)*0.12 = 0.12, and at 0.33 it reaches 0.
            paint.setColor(Ui.alpha(Ui.SKY, ((boltT - 0.33f) / 0.12f) * 0.12f));
            c.drawRect(0, 0, w, h, paint);
        }
        // Partikel: drehen sich mit dem Alter, blenden zum Ende hin aus
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < partCount; i++) {
            // t runs from 1 at spawn down to 0. The alpha min(1, t*3) stays full until the last
            // third of the life and then fades out.
            float t = partLife[i] / partMaxLife[i];
            c.save();
            // The spin grows with age at 900 degrees per second. The i*37 offset keeps particles
            // of the same age from lining up.
            c.rotate((partMaxLife[i] - partLife[i]) * 900f + i * 37, partX[i], partY[i]);
            paint.setColor(Ui.alpha(0xFFE0B040, Math.min(1f, t * 3f)));
            float s = partSize[i];
            c.drawRect(partX[i] - s, partY[i] - s * 0.45f, partX[i] + s, partY[i] + s * 0.45f, paint);
            c.restore();
        }
        // Staerke-Vignette: nur unter 30 %, pulsierender roter Randschatten
        if (!world.demo && !world.dead && world.hp < world.maxHp * 0.30f && redVignette != null) {
            paint.setShader(redVignette);
            paint.setColor(0xFF000000);
            // The alpha swings between 50 and 230, completing a cycle about once a second (6
            // rad/s).
            paint.setAlpha((int) (140 + 90 * Math.sin(time * 6f)));
            c.drawRect(0, 0, w, h, paint);
            // The shader and alpha are reset at once because the Paint is shared, and they would
            // otherwise tint every later draw.
            paint.setShader(null);
            paint.setAlpha(255);
        }
        // Zielmarkierung, falls eingeschaltet
        if (reticle && proj != null) target(c, world, time, proj);
        popups(c);
    }

    static final float METER_X = 0.035f;
    static final float METER_Y0 = 0.30f;
    static final float METER_Y1 = 0.62f;

    /** Einkreisung des Schuss-Ziels mit rotierenden Bogen-Klammern;
     *  bei neuem Ziel rastet die Markierung kurz ein. */
    private void target(Canvas c, World world, float time, Scene3D.Projector proj) {
        World.Obj t = world.gunTarget;
        // kein Ziel, keine Waffe oder tot → Markierung zuruecksetzen
        if (t == null || world.tGun <= 0 || world.dead) {
            lastTarget = null;
            return;
        }
        // Only a change of target restarts lockT, so the same target keeps its settled marker
        // across frames.
        if (t != lastTarget) {
            lastTarget = t;
            lockT = 0f;
        }
        // The type picks the reach passed to the projector as its third argument. Barrels use 90,
        // claws 260 and everything else 190.
        float reach = t.type == World.BARREL ? 90f : t.type == World.CLAW ? 260f : 190f;
        // When the projection fails, nothing is drawn. lastTarget is already updated, so the
        // snap-in is not restarted later.
        if (!proj.project(world, t.x, t.z, reach, tmp)) return;
        float s = Ui.easeOut(Math.min(1f, lockT / 0.20f));
        // The radius comes from tmp[2]*120 clamped to 0.028w..0.07w. It starts at 1.6 times that
        // size when s = 0 and shrinks to 1 times once s = 1, which takes 0.2 s.
        float ring = Math.max(w * 0.028f, Math.min(w * 0.07f, tmp[2] * 120f))
                * (1.6f - 0.6f * s);
        int tint = t.type == World.BARREL ? Ui.AMBER
                : t.type == World.BOMBER ? Ui.SKY : Ui.RED;
        c.save();
        // The brackets rotate 90 degrees per second around the projected point.
        c.rotate(time * 90f, tmp[0], tmp[1]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Math.max(2f, w * 0.005f));
        paint.setColor(Ui.alpha(0xAA000000, s));
        // The first pass is a wider dark stroke and the second a narrower tinted one on top, which
        // gives the brackets an outline. Each arc spans 60 degrees, starting at 15, 105, 195 and
        // 285, leaving 30-degree gaps.
        for (int i = 0; i < 4; i++) // vier Bogen-Klammern
            c.drawArc(tmp[0] - ring, tmp[1] - ring, tmp[0] + ring, tmp[1] + ring,
                    i * 90 + 15, 60, false, paint);
        paint.setStrokeWidth(Math.max(1.5f, w * 0.0032f));
        paint.setColor(Ui.alpha(tint, s));
        for (int i = 0; i < 4; i++)
            c.drawArc(tmp[0] - ring, tmp[1] - ring, tmp[0] + ring, tmp[1] + ring,
                    i * 90 + 15, 60, false, paint);
        c.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.alpha(tint, s));
        c.drawCircle(tmp[0], tmp[1], Math.max(2f, w * 0.004f), paint);
    }

    /** Spritzer zum Meter, Muenz-Pop-ups am Auto und Pop-up-Texte. */
    private void popups(Canvas c) {
        // Spritzer fliegen im Bogen zum Meter
        float wx = w * METER_X + ui.T * 0.4f, wy = h * METER_Y0;
        for (int i = 0; i < splatCount; i++) {
            float u = Math.min(1f, splatT[i] / 0.7f);
            // Squaring u makes the splat start slowly and speed up toward the meter.
            float e = u * u;
            float sxp = splatX[i], syp = splatY[i];
            float px = sxp + (wx - sxp) * e;
            // leichter Bogen nach oben, dann zum Meter
            float py = syp + (wy - syp) * e - (float) Math.sin(u * Math.PI) * h * 0.08f;
            // The icon shrinks from 0.09w to 0.055w over the flight.
            ui.icon(11, px, py, w * (0.09f - u * 0.035f), Ui.AMBER);
        }
        for (int i = 0; i < MAXC; i++) if (coinT[i] > 0f) {
            float age = COIN_LIFE - coinT[i];
            // The coin fades only in its last 0.3 s and pops in over its first
            // 0.15 s.
            float u = Math.min(1f, coinT[i] / 0.3f);
            // leichter Pop beim Erscheinen
            float overshoot = age < 0.15f ? 0.6f + 0.4f * Ui.easeBack(age / 0.15f) : 1f;
            // coinX is clamped to ±0.4, so the coin lands within ±0.12w of carX. It drifts up by
            // 0.05h per second of age, starting 2.8 car units above the car.
            float sx = carX + coinX[i] * w * 0.3f, sy = carY - carU * 2.8f - age * h * 0.05f;
            float cr = w * 0.024f * overshoot;
            ui.coin(sx, sy, cr, u);
            ui.outlined("+" + coinN[i], sx + cr * 1.5f, sy + cr * 0.62f,
                    ui.heading, w * 0.052f * overshoot, Ui.alpha(Ui.TEXT, u), Paint.Align.LEFT);
        }
        // Pop-up-Texte (gross, mittig; stapeln nach oben)
        paint.setTypeface(ui.display);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (int i = 0; i < MAXT; i++) if (textT[i] > 0f) {
            float age = TEXT_LIFE - textT[i];
            // The text is fully opaque until its last 0.35 s and then fades to 0.
            float u = Math.min(1f, textT[i] / 0.35f);
            // Start klein → Pop auf Endgroesse (easeBack-Overshoot), dann ausblenden
            float scale = age < 0.22f ? 0.5f + 0.5f * Ui.easeBack(age / 0.22f) : 1f;
            float ts = w * 0.082f * scale;
            paint.setTextSize(ts);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is 10% of the text size, drawn in dark first so that the filled text
            // sits on top.
            paint.setStrokeWidth(ts * 0.10f);
            paint.setColor(Ui.alpha(0xD9000000, u));
            c.drawText(textStr[i], w * 0.5f, textY[i], paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.alpha(textColor[i], u));
            c.drawText(textStr[i], w * 0.5f, textY[i], paint);
        }
    }

    void update(float dt) {
        // The acceleration is in screen pixels per second squared and grows with the view height.
        // Positive y is down on the canvas.
        float gravity = h * 1.6f;
        // Partikel (Swap-Remove)
        for (int i = 0; i < partCount; ) {
            partLife[i] -= dt;
            // The index is not advanced here, so the particle swapped in from the end is updated
            // in this same pass.
            if (partLife[i] <= 0) {
                partCount--;
                partX[i] = partX[partCount]; partY[i] = partY[partCount];
                partVx[i] = partVx[partCount]; partVy[i] = partVy[partCount];
                partLife[i] = partLife[partCount]; partMaxLife[i] = partMaxLife[partCount];
                partSize[i] = partSize[partCount];
            } else {
                partX[i] += partVx[i] * dt;
                partY[i] += partVy[i] * dt;
                partVy[i] += gravity * dt;
                i++;
            }
        }
        // Spritzer (nach 0,7 s weg)
        for (int i = 0; i < splatCount; ) {
            splatT[i] += dt;
            // The 0.7 s limit matches the divisor in popups(), so a splat is removed just as it
            // reaches the meter.
            if (splatT[i] >= 0.7f) {
                splatCount--;
                splatX[i] = splatX[splatCount]; splatY[i] = splatY[splatCount];
                splatT[i] = splatT[splatCount];
            } else i++;
        }
        // Coin and text timers go below zero on their last step and are then treated as free
        // slots.
        for (int i = 0; i < MAXC; i++) if (coinT[i] > 0f) coinT[i] -= dt;
        for (int i = 0; i < MAXT; i++) if (textT[i] > 0f) {
            textT[i] -= dt;
            // Active texts drift upward at 0.02h per second in addition to the push from text().
            textY[i] -= h * 0.02f * dt;
        }
        if (boltT > 0f) boltT -= dt;
        lockT += dt;
    }

    private void emit(float x, float y, float vx, float vy, float life, float size) {
        // When all 120 slots are in use, the new particle is dropped.
        if (partCount >= MAXP) return;
        partX[partCount] = x; partY[partCount] = y;
        partVx[partCount] = vx; partVy[partCount] = vy;
        partLife[partCount] = life; partMaxLife[partCount] = life; partSize[partCount] = size;
        partCount++;
    }

    /**
     * Returns a uniform value from a up to, but not including, b.
     */
    private float randRange(float a, float b) { return a + rnd.nextFloat() * (b - a); }

    /** Welt-X relativ zum Auto → Screen-X. */
    private float sx(float worldX) { return carX + worldX * carU * 10f; }

    /** Spritzer, der vom Auto zum Meter fliegt (nicht im Demo-Modus). */
    void splat(int type, float worldX) {
        float x = sx(worldX), y = carY - carU * 1.2f;
        // The demo check uses this renderer's own demo flag, which is separate from world.demo
        // used in overlay().
        if (splatCount >= MAXS || demo) return;
        splatX[splatCount] = x; splatY[splatCount] = y;
        splatT[splatCount] = 0; splatCount++;
    }

    /** Muenz-Pop-up neben dem Auto; worldX = seitlicher Versatz (auf ±0.4 begrenzt). */
    void coin(int n, float worldX) {
        // zusammenlegen wenn noch eine ganz frische fliegt
        for (int i = 0; i < MAXC; i++) if (coinT[i] > 0.6f) {
            coinN[i] += n; coinT[i] = 0.85f; return;
        }
        int slot = 0; float min = Float.MAX_VALUE;
        // The lowest timer wins, so a free or expired slot is used first. If all slots are busy,
        // the coin closest to its end is replaced.
        for (int i = 0; i < MAXC; i++) if (coinT[i] < min) { min = coinT[i]; slot = i; }
        coinT[slot] = COIN_LIFE; coinN[slot] = n;
        coinX[slot] = Math.max(-0.4f, Math.min(0.4f, worldX));
    }

    /** Huelse fliegt seitlich und nach oben weg und faellt dann mit der Schwerkraft. */
    void casing(float sx, float sy, float side) {
        // The sign of side picks the direction. A negative vy is upward on the canvas, and
        // gravity in update() brings the casing down.
        emit(sx, sy, side * randRange(0.12f, 0.3f) * w, -randRange(0.25f, 0.45f) * h,
                randRange(0.4f, 0.6f), w * 0.0065f);
    }

    void bolt() { boltT = 0.45f; }

    void text(String msg, int color) {
        int slot = 0; float min = Float.MAX_VALUE;
        for (int i = 0; i < MAXT; i++) {
            // Every active text is pushed up by 0.048h, so the new message appears below the older
            // ones at 0.35h.
            if (textT[i] > 0) textY[i] -= h * 0.048f;
            if (textT[i] < min) { min = textT[i]; slot = i; }
        }
        // Only the RGB bytes are read, and any alpha byte in color is ignored. For example,
        // 0xFF3020 gives r=255, g=48, b=32. Blue and green do not win, and r > 200 with g < 110
        // selects RED.
        int r = color >> 16 & 0xff, g = color >> 8 & 0xff, b = color & 0xff;
        textStr[slot] = msg;
        textT[slot] = TEXT_LIFE;
        textY[slot] = h * 0.35f;
        // The colour comes from the dominant channel of the RGB in color. For example 0x2060F0
        // gives r=32, g=96, b=240, so blue wins and the text is sky blue.
        textColor[slot] = b > r && b >= g ? Ui.SKY :
                g > r ? Ui.GREEN : r > 200 && g < 110 ? Ui.RED : g >= 180 ? Ui.AMBER : Ui.ACCENT_HI;
    }
}
