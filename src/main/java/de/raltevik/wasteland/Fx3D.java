/*
 * Simulates and renders short-lived visual effects (flames, smoke, explosions, sparks, dust,
 * debris, ground scorches and lightning bolts) as textured quads in one Filament renderable.
 * Emitter methods such as fire, explode and zap append particles to fixed-size parallel arrays,
 * explode also records a scorch decal in a ten-slot ring, and zap claims a bolt slot. step
 * advances particle lifetimes and motion, scorch fade-in and bolt timers. draw rebuilds the vertex
 * array from that state, sorting particles far to near and adding bolts last, and upload copies it
 * into the engine's vertex buffer and shows or hides the entity, so a frame calls step, then draw,
 * then upload; release frees the engine objects.
 */
package de.raltevik.wasteland;

import com.google.android.filament.Box;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.IndexBuffer;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderableManager;
import com.google.android.filament.Scene;
import com.google.android.filament.VertexBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Particle state is a structure of arrays indexed 0..particleCount-1 with no gaps; removal swaps
 * the last particle into the freed slot, so indices are not stable across step calls.
 */
final class Fx3D {
    /**
     * Particle kinds stored in kind[]; step and particle switch on them to pick motion and
     * shading.
     */
    static final int FIRE = 0, TONGUE = 1, SMOKE = 2, EMBER = 3, SPARK = 4, FLASH = 5,
            DEBRIS = 6, DUST = 7, ZAP = 8, GLOW = 9;
    /**
     * Atlas cell indices into a 4x4 texture grid; quad derives each cell's UV rectangle from them,
     * and FIRE particles pick one of these four at random.
     */
    private static final int C_FIRES[] = {0, 1, 2, 14};
    /**
     * C_SMOKE and C_TONGUE are the first of four consecutive cells; emitters add rnd.nextInt(4) to
     * vary the texture.
     */
    private static final int C_SMOKE = 4, C_SOFT = 3, C_TONGUE = 8, C_SPARK = 13,
            C_GLOW = 12, C_SCORCH = 15;

    /**
     * MAXP caps live particles, MAXQ caps quads per frame, and BP is floats per vertex (position
     * 3, UV 2, colour 4), matching the attribute offsets set up in the constructor.
     */
    private static final int MAXP = 1100, MAXQ = 2400, BP = 9;
    /**
     * Constant wind vector in metres per second, used as the drift target for smoke and as a bias
     * on flame tongue velocity.
     */
    private static final float WIND_X = 0.9f, WIND_Z = 0.35f;

    private final Engine engine;
    private final Scene scene;
    private final VertexBuffer vb;
    private final IndexBuffer ib;
    /**
     * Three direct byte buffers, each sized for the whole vertex array, used in rotation by
     * upload; fbufs holds float views over the same memory.
     */
    private final ByteBuffer[] bufs = new ByteBuffer[3];
    private final FloatBuffer[] fbufs = new FloatBuffer[3];
    /**
     * CPU-side vertex array: four vertices of BP floats per quad, written by quad and beam at
     * offset quadCount * BP * 4.
     */
    private final float[] vtx = new float[MAXQ * BP * 4];
    /**
     * bufI selects the next upload buffer, vertexPos is the write cursor inside vtx, and quadCount
     * is the number of quads emitted by the current draw.
     */
    private int bufI, vertexPos, quadCount;
    private final int ent;
    /**
     * Whether ent is currently in the scene; upload toggles it so empty frames remove the entity.
     */
    private boolean shown;

    private final double[] px = new double[MAXP], pz = new double[MAXP]; // double: world x/z kept in double precision
    private final float[] py = new float[MAXP], vx = new float[MAXP], vy = new float[MAXP], vz = new float[MAXP];
    /**
     * life counts seconds since spawn and may start negative to delay a particle; the particle
     * dies once life reaches max. Sizes are interpolated between sizeStart and sizeEnd by a
     * kind-specific curve.
     */
    private final float[] life = new float[MAXP], max = new float[MAXP], sizeStart = new float[MAXP], sizeEnd = new float[MAXP];
    /**
     * heat scales brightness for flames; for SMOKE its sign selects hot (positive) versus cool
     * grey smoke, whose grey level is -heat. seed offsets per-particle flicker and wobble phases.
     */
    private final float[] rot = new float[MAXP], rotV = new float[MAXP], heat = new float[MAXP], seed = new float[MAXP];
    private final byte[] kind = new byte[MAXP], cell = new byte[MAXP];
    private int particleCount;

    private float time;
    private final Random rnd = new Random();

    /**
     * Uniform float in [min, max).
     */
    private float randRange(float min, float max) {
        return min + rnd.nextFloat() * (max - min);
    }

    /**
     * Stochastic rounding of rate * scale so fractional emission rates average out across frames:
     * for 2.3 this returns 2 with probability 0.7 and 3 with probability 0.3.
     */
    private int count(float rate, float scale) {
        float r = rate * scale;
        int n = (int) r;
        if (rnd.nextFloat() < r - n) n++;
        return n;
    }

    /**
     * Appends one particle with a random starting rotation, spin, heat and seed, and returns its
     * index so callers can override fields, or -1 when the pool is full.
     */
    private int add(int k, double x, float y, double z, float svx, float svy, float svz,
                    float lifetime, float size0, float size1, int cellIdx) {
        // When full the new particle is dropped and existing ones are kept, so callers must check
        // for -1 before writing to the returned slot.
        if (particleCount >= MAXP) return -1;
        int i = particleCount++;
        kind[i] = (byte) k;
        px[i] = x;
        py[i] = y;
        pz[i] = z;
        vx[i] = svx;
        vy[i] = svy;
        vz[i] = svz;
        life[i] = 0;

        max[i] = lifetime;
        sizeStart[i] = size0;
        sizeEnd[i] = size1;

        cell[i] = (byte) cellIdx;
        // 6.2832 approximates 2π, a full random turn.
        rot[i] = rnd.nextFloat() * 6.2832f;
        rotV[i] = randRange(-0.6f, 0.6f);
        heat[i] = randRange(0.75f, 1.25f);
        seed[i] = rnd.nextFloat() * 100;
        return i;
    }

    // Small-scale flame jets of varying height.
    void fire(double x, float y, double z, float height, float scale, float intensity, boolean withSmoke) {
        // base tongues: hot, conical upright jets
        int n = count(34 * intensity, scale);
        // Tongues spawn slightly below the base with an outward velocity proportional to their
        // offset, so the jets flare into a cone.
        for (int i = 0; i < n; i++) {
            float ox = randRange(-0.35f, 0.35f) * height, oz = randRange(-0.35f, 0.35f) * height;
            add(TONGUE, x + ox, y - 0.1f * height, z + oz,
                    ox * 0.8f + WIND_X * 0.25f, randRange(0.9f, 1.7f) * height, oz * 0.8f + WIND_Z * 0.25f,
                    randRange(0.3f, 0.6f), randRange(0.45f, 0.8f) * height, randRange(1.2f, 2.2f) * height,
                    C_TONGUE + rnd.nextInt(4));
        }

        // Core flame puffs rise from the body of the fire and expand from 0.45 * height to roughly
        // 0.9–1.3 times the height, taking a random texture from C_FIRES.
        int n1 = count(16 * intensity, scale);
        for (int i1 = 0; i1 < n1; i1++)
            add(FIRE, x + randRange(-0.25f, 0.25f) * height, y + randRange(0.1f, 0.5f) * height, z + randRange(-0.25f, 0.25f) * height,
                    randRange(-0.3f, 0.3f), randRange(1.2f, 2.2f) * height, randRange(-0.3f, 0.3f),
                    randRange(0.5f, 0.85f), height * 0.45f, randRange(0.9f, 1.3f) * height,
                    C_FIRES[rnd.nextInt(C_FIRES.length)]);

        // Smoke from a fire starts above the flames and lives 3.5 to 5 s, growing to several times
        // the flame height.
        if (withSmoke) {
            int n2 = count(5.5f * intensity, scale);
            for (int i = 0; i < n2; i++) {
                int j = add(SMOKE, x + randRange(-0.2f, 0.2f) * height, y + randRange(1.2f, 1.6f) * height, z + randRange(-0.2f, 0.2f) * height,
                        randRange(-0.2f, 0.2f), randRange(1.4f, 2f), randRange(-0.2f, 0.2f),
                        randRange(3.5f, 5f), height * 0.8f, randRange(4, 5.5f) * height,
                        C_SMOKE + rnd.nextInt(4));
                // Positive heat marks this smoke as hot, so particle gives it a brief orange glow
                // before it turns grey.
                if (j >= 0) heat[j] = randRange(0.9f, 1.1f);
            }
        }

        // Embers are tiny (0.05–0.09 m), keep a fixed size because particle draws them at
        // sizeStart, and use the glow cell.
        int n2 = count(7 * intensity, scale);
        for (int i = 0; i < n2; i++)
            add(EMBER, x + randRange(-0.3f, 0.3f) * height, y + randRange(0.3f, 0.8f) * height, z + randRange(-0.3f, 0.3f) * height,
                    randRange(-0.6f, 0.6f), randRange(1.6f, 3.2f), randRange(-0.6f, 0.6f),
                    randRange(0.9f, 1.8f), randRange(0.05f, 0.09f), 0,
                    C_GLOW);
    }

    // Smoke puffs near a fire source using buoyant-rise and wind drift.
    void smoke(double x, float y, double z, float scale, float intensity) {
        // count multiplies its two arguments, so their order does not matter: scale 1 and
        // intensity 1 give 24 puffs.
        int n = count(10 + 14 * scale, intensity);
        for (int i = 0; i < n; i++) {
            int j = add(SMOKE, x + randRange(-0.25f, 0.25f), y, z + randRange(-0.25f, 0.25f),
                    randRange(-0.4f, 0.4f), randRange(1, 1.8f), randRange(-0.4f, 0.4f),
                    randRange(1.6f, 2.6f), 0.5f, randRange(2, 3.2f), C_SMOKE + rnd.nextInt(4));
            // Negative heat marks cool smoke whose grey level is 0.35 - 0.25 * scale; scale 1
            // gives 0.1. For scale above 1.4 the value turns positive and the puffs render as hot
            // smoke.
            if (j >= 0) heat[j] = -(0.35f - scale * 0.25f);
        }
    }

    // Bursting explosion
    void explode(double x, float y, double z, float scale) {
        // Single stationary flash lasting 0.14 s; FLASH particles get no motion update in step.
        add(FLASH, x, y + 0.6f * scale, z, 0, 0, 0, 0.14f, 5.5f * scale, 0, C_GLOW);

        // Particle counts scale linearly with scale plus a floor, so scale 0 still yields 4
        // fireballs and scale 1 gives 34.
        int n = (int) (30 * scale) + 4;
        for (int i = 0; i < n; i++) {
            // a is azimuth and el elevation; the velocity below is the spherical direction (cos a
            // cos el, sin el, sin a cos el) times speed, with an extra 1.5 m/s upward for
            // fireballs.
            float a = rnd.nextFloat() * 6.2832f, el = randRange(-0.15f, 1.2f),
                    sp = randRange(3.5f, 10f) * (0.5f + scale * 0.5f);
            add(FIRE, x, y + 0.3f * scale, z, (float) Math.cos(a) * (float) Math.cos(el) * sp, (float) Math.sin(el) * sp + 1.5f, (float) Math.sin(a) * (float) Math.cos(el) * sp,
                    randRange(0.55f, 1.15f), scale * 0.9f, randRange(2.2f, 3.4f) * scale, C_FIRES[rnd.nextInt(C_FIRES.length)]);
        }

        // Smoke ring around the blast, pushed outward along its spawn angle.
        int n1 = (int) (14 * scale) + 3;
        for (int i = 0; i < n1; i++) {
            float a = rnd.nextFloat() * 6.2832f, sp = randRange(0.8f, 3f) * scale;
            int j = add(SMOKE, x + Math.cos(a) * 0.5, y + randRange(0.4f, 1.8f) * scale, z + Math.sin(a) * 0.5,
                    (float) Math.cos(a) * sp, randRange(1.5f, 3.2f), (float) Math.sin(a) * sp,
                    randRange(3.5f, 5.5f), 1.6f * scale, randRange(5, 7.5f) * scale, C_SMOKE + rnd.nextInt(4));
            if (j >= 0) {
                // Negative life delays the puff by up to 0.35 s: step only advances its clock and
                // draw skips it until life reaches zero.
                life[j] = -randRange(0.05f, 0.35f);
                heat[j] = randRange(1.1f, 1.4f);
            }
        }

        // Dust skims outward at a fixed height of 0.3 m regardless of y.
        int n2 = (int) (9 * scale) + 2;
        for (int i2 = 0; i2 < n2; i2++) {
            float a = rnd.nextFloat() * 6.2832f, sp = randRange(5, 8f) * scale;
            add(DUST, x, 0.3f, z, (float) Math.cos(a) * sp, randRange(0.2f, 0.6f), (float) Math.sin(a) * sp,
                    randRange(1.6f, 2.6f), scale * 1.2f, randRange(3.5f, 5f) * scale, C_SMOKE + rnd.nextInt(4));
        }

        // Fast sparks with elevation of at least 0.15 rad, so they leave upward.
        int n3 = (int) (26 * scale) + 4;
        for (int i = 0; i < n3; i++) {
            float a = rnd.nextFloat() * 6.2832f, el = randRange(0.15f, 1.3f),
                    sp = randRange(8, 19f) * (scale * 0.4f + 0.6f);
            add(SPARK, x, y + scale * 0.4f, z, (float) Math.cos(a) * (float) Math.cos(el) * sp, (float) Math.sin(el) * sp, (float) Math.sin(a) * (float) Math.cos(el) * sp,
                    randRange(0.35f, 0.9f), 0.06f, 0,
                    C_SPARK);
        }

        // Debris chunks use the scorch cell and are drawn black; they fall and bounce in step.
        int n4 = (int) (12 * scale) + 2;
        for (int i = 0; i < n4; i++) {
            float a = rnd.nextFloat() * 6.2832f, el = randRange(0.3f, 1.3f),
                    sp = randRange(4, 11f) * scale;
            int j = add(DEBRIS, x, y + scale * 0.4f, z, (float) Math.cos(a) * (float) Math.cos(el) * sp, (float) Math.sin(el) * sp, (float) Math.sin(a) * (float) Math.cos(el) * sp,
                    randRange(1.2f, 2.2f), randRange(0.1f, 0.26f) * scale, 0,
                    C_SCORCH);
            // Fast tumbling that step halves on each ground bounce.
            if (j >= 0) rotV[j] = randRange(-12, 12f);
        }

        // A scale below 0.1 gives no embers because the cast truncates.
        for (int i = 0, m = (int) (scale * 10); i < m; i++)
            add(EMBER, x + randRange(-1, 1f) * scale, y + randRange(0.5f, 2f) * scale, z + randRange(-1, 1f) * scale,
                    randRange(-2, 2f), randRange(2, 5f), randRange(-2, 2f),
                    randRange(1.2f, 2.4f), randRange(0.06f, 0.1f), 0,
                    C_GLOW);

        // Scorch ring buffer: each explosion overwrites the oldest of the MAXSC slots.
        int slot = (scNext++) % MAXSC;
        scX[slot] = x;
        scZ[slot] = z;
        scR[slot] = rnd.nextFloat() * 6.2832f;
        scS[slot] = randRange(3.4f, 4.4f) * scale;
        // A small positive alpha activates the slot; step raises it to 1 at 3 per second, taking
        // about a third of a second.
        scA[slot] = 0.01f;
    }

    /**
     * Sparks from a contact point: (tx, tz) is the direction along the surface and (nx, nz) the
     * surface normal, and the negative o pushes each spark 1–6 m/s against the normal, plus random
     * jitter.
     */
    void sparks(double x, float y, double z, float tx, float tz, float nx, float nz, int n) {
        for (int i = 0; i < n; i++) {
            float t = randRange(1.5f, 5f), o = randRange(-6, -1f);
            add(SPARK, x, y, z, tx * t + nx * o + randRange(-1, 1f), randRange(1, 4.5f), tz * t + nz * o + randRange(-1, 1f),
                    randRange(0.25f, 0.55f), 0.045f, 0, C_SPARK);
        }
    }

    /**
     * MAXZ bolt slots, ZP points per main path (2^5+1, as jag needs) and up to ZB side branches of
     * 9 points each.
     */
    private static final int MAXZ = 16, ZP = 33, ZB = 3;
    /**
     * A bolt is drawn for ZAP_LIFE seconds and re-jagged every ZAP_RESHAPE seconds, about 22 times
     * per second.
     */
    private static final float ZAP_LIFE = 0.5f, ZAP_RESHAPE = 0.045f;
    /**
     * Per-bolt strike point, age zT and time since last reshape; zT above ZAP_LIFE means the slot
     * is idle.
     */
    private final double[] zX = new double[MAXZ], zZ = new double[MAXZ];
    private final float[] zY = new float[MAXZ], zT = new float[MAXZ], zShape = new float[MAXZ];
    /**
     * Flattened xyz points of each bolt's main path, from the origin at index 0 to the strike
     * point at index ZP-1.
     */
    private final float[][] zPts = new float[MAXZ][ZP * 3];
    /**
     * Branch polylines per bolt; zBrN holds how many of the ZB are in use.
     */
    private final float[][][] zBr = new float[MAXZ][ZB][9 * 3];
    private final int[] zBrN = new int[MAXZ];

    final float[] zapPos = new float[3]; // midpoint of the brightest bolt
    float zapLevel; // brightness of the brightest bolt

    /**
     * Starts a lightning strike at the given point: claims a bolt slot, then adds an impact flare,
     * ten arc flecks and two cool smoke puffs.
     */
    void zap(double x, float y, double z) {
        int slot = 0;
        for (int i = 1; i < MAXZ; i++) if (zT[i] > zT[slot]) slot = i; // steal oldest bolt
        zX[slot] = x;
        zY[slot] = y;
        zZ[slot] = z;
        zT[slot] = 0;
        zShape[slot] = 1; // forces a fresh shape on the next draw
        add(GLOW, x, y, z, 0, 0, 0, 0.3f, randRange(1.1f, 1.5f), 0, C_GLOW); // impact flare
        for (int i = 0; i < 10; i++) {
            float a = rnd.nextFloat() * 6.2832f, sp = randRange(3, 9f);
            add(ZAP, x, y, z, (float) Math.cos(a) * sp, randRange(1, 6f), (float) Math.sin(a) * sp,
                    randRange(0.2f, 0.45f), 0.04f, 0, C_SPARK); // arc flecks
        }
        for (int i = 0; i < 2; i++) { // little smoke puffs
            int j = add(SMOKE, x + randRange(-0.3f, 0.3f), y, z + randRange(-0.3f, 0.3f),
                    randRange(-0.3f, 0.3f), randRange(0.8f, 1.4f), randRange(-0.3f, 0.3f),
                    randRange(1.4f, 2.2f), 0.4f, randRange(1.6f, 2.4f), C_SMOKE + rnd.nextInt(4));
            // Cool puff with grey level 0.09.
            if (j >= 0) heat[j] = -0.09f;
        }
    }

    // Jagged-line recursion: midpoints offset perpendicular to the chord,
    // with the offset amplitude shrinking at each finer level.
    private void jag(float[] p, int n, float ax, float ay, float az, float bx, float by, float bz, float rough) {
        // Pins both endpoints first; the loop fills the interior by midpoint displacement, which
        // reaches every point only when n - 1 is a power of two, as with 33 and 9.
        p[0] = ax;
        p[1] = ay;
        p[2] = az;
        p[(n - 1) * 3] = bx;
        p[(n - 1) * 3 + 1] = by;
        p[(n - 1) * 3 + 2] = bz;
        float amp = rough;
        // For n = 33 the intervals are 16, 8, 4, 2, 1 and the amplitude shrinks 0.78x per level,
        // so each midpoint is computed from two already-placed neighbours.
        for (int interval = (n - 1) / 2; interval >= 1; interval /= 2, amp *= 0.78f) {
            for (int i = interval; i < n - 1; i += interval * 2) {
                int a = (i - interval) * 3, b = (i + interval) * 3, m = i * 3;
                float ex = p[b] - p[a], ey = p[b + 1] - p[a + 1], ez = p[b + 2] - p[a + 2];
                float len = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
                float rx2 = rnd.nextFloat() - 0.5f, ry2 = rnd.nextFloat() - 0.5f, rz2 = rnd.nextFloat() - 0.5f;
                // Guards against division by zero when the two neighbours coincide.
                float safeLen = Math.max(1e-4f, len);
                float dot = (rx2 * ex + ry2 * ey + rz2 * ez) / (safeLen * safeLen);
                rx2 -= ex * dot;
                ry2 -= ey * dot;
                rz2 -= ez * dot; // perpendicular component
                float l2 = (float) Math.sqrt(rx2 * rx2 + ry2 * ry2 + rz2 * rz2);
                // Dividing by l2 normalises the perpendicular vector, so the midpoint moves up to
                // len * amp in a random perpendicular direction: a 10 m chord with amp 0.3 shifts
                // by at most 3 m.
                float off = len * amp * (rnd.nextFloat() * 2 - 1) / Math.max(1e-4f, l2);
                p[m] = (p[a] + p[b]) * 0.5f + rx2 * off;
                p[m + 1] = (p[a + 1] + p[b + 1]) * 0.5f + ry2 * off;
                p[m + 2] = (p[a + 2] + p[b + 2]) * 0.5f + rz2 * off;
            }
        }
    }

    /**
     * Advances the simulation by dt seconds: ages and integrates every particle, removes expired
     * ones, fades in scorches and ages bolt timers. Drag uses exp(-k * dt), so it does not depend
     * on frame rate; at dt = 1/60 dragG is about 0.948.
     */
    void step(float dt) {
        time += dt;
        float dragC = (float) Math.exp(-0.7f * dt); // calm/wind quad drag
        float dragF = (float) Math.exp(-2.4f * dt); // dust/smoke quad drag
        float dragG = (float) Math.exp(-3.2f * dt); // flame/ember quad drag

        for (int i = 0; i < particleCount; ) {
            // Expired: the last particle is copied into slot i and i is not advanced, so the moved
            // particle is processed in this same pass.
            if ((life[i] += dt) >= max[i]) {
                particleCount--;
                copy(particleCount, i);
                continue;
            }
            // Delayed particles only accumulate time until life reaches zero.
            if (life[i] < 0) {
                i++;
                continue;
            }

            float seedParticle = seed[i];
            switch (kind[i]) {
                case FIRE -> { // drag plus buoyant lift
                    vx[i] *= dragG;
                    vz[i] *= dragG;
                    // Drag with a constant upward acceleration of 3.2 m/s².
                    vy[i] = vy[i] * dragG + 3.2f * dt;
                }
                case TONGUE -> { // hot conical flame with real drag (velocity * e^-k*t)
                    vx[i] *= dragG;
                    vz[i] *= dragG;
                    vx[i] += (float) Math.sin(time * 7 + seedParticle) * 1.5f * dt; // sideways flicker
                }
                case SMOKE -> { // drifts toward a wobbling wind, rises toward 1.1 m/s
                    float windX  = WIND_X + (float) Math.sin(time * 0.9f + seedParticle) * 0.5f, windZ = WIND_Z + (float) Math.cos(time * 0.7f + seedParticle * 1.3f) * 0.5f;
                    // Velocity relaxes exponentially toward the wobbling wind horizontally and
                    // toward 1.1 m/s upward.
                    vx[i] = windX + (vx[i] - windX) * dragC;
                    vz[i] = windZ + (vz[i] - windZ) * dragC;
                    vy[i] = (vy[i] - 1.1f) * dragC + 1.1f;
                }
                case EMBER -> { // turbulent drift + gentle lift
                    vx[i] += (float) Math.sin(time * 3.1f + seedParticle) * 6 * dt;
                    vz[i] += (float) Math.cos(time * 2.7f + seedParticle * 1.7f) * 6 * dt;
                    vx[i] *= dragC;
                    vz[i] *= dragC;
                    // Vertical speed settles toward 1.8 m/s, where 0.9 - 0.5 * vy is zero.
                    vy[i] += (0.9f - 0.5f * vy[i]) * dt;
                }
                case SPARK, ZAP -> { // fast ballistic
                    vy[i] -= 9.8f * dt;
                    // Ground bounce: once near the ground and falling, the vertical speed reverses
                    // at 35% and horizontal speed drops to 60%.
                    if (py[i] < 0.03f && vy[i] < 0) {
                        vy[i] *= -0.35f;
                        vx[i] *= 0.6f;
                        vz[i] *= 0.6f;
                    }
                }
                case DEBRIS -> { // heavy ballistic
                    vy[i] -= 9.8f * dt;
                    if (py[i] < 0.05f && vy[i] < 0) {
                        vy[i] *= -0.3f;
                        vx[i] *= 0.5f;
                        vz[i] *= 0.5f;
                        rotV[i] *= 0.5f;
                    }
                }
                case DUST -> { // drag plus a push downwind
                    vx[i] *= dragF;
                    vz[i] *= dragF;
                    vy[i] *= dragF;
                    // Constant downwind push on x only.
                    vx[i] += 0.45f * dt;
                }
                default -> { // flash / GLOW
                }
            }
            // Semi-implicit Euler: position uses the velocity just updated above.
            px[i] += vx[i] * dt;
            py[i] += vy[i] * dt;
            pz[i] += vz[i] * dt; // current velocity drives position
            rot[i] += rotV[i] * dt;

            i++;
        }

        // scorches fade in
        for (int i = 0; i < MAXSC; i++) {
            float a = scA[i];
            if (a <= 0) continue;
            // Slots with alpha 0 are unused; active ones ramp to 1.
            if (a < 1) scA[i] = Math.min(1f, a + 3 * dt);
        }
        // Reset each step; bolts recomputes it during draw from the brightest live bolt.
        zapLevel = 0;
        for (int i = 0; i < MAXZ; i++) {
            // Timers stop once past ZAP_LIFE, so idle slots stay idle; zShape feeds the reshape
            // test in bolts.
            if (zT[i] <= ZAP_LIFE) {
                zT[i] += dt;
                zShape[i] += dt;
            }
        } // re-shape ~22x/s
    }

    /**
     * Overwrites every per-particle field of dst with src; used by step's swap-removal, where src
     * is the last live index.
     */
    private void copy(int src, int dst) {
        if (src == dst) return;
        kind[dst] = kind[src];
        px[dst] = px[src];
        py[dst] = py[src];
        pz[dst] = pz[src];
        vx[dst] = vx[src];
        vy[dst] = vy[src];
        vz[dst] = vz[src];
        life[dst] = life[src];
        max[dst] = max[src];
        sizeStart[dst] = sizeStart[src];
        sizeEnd[dst] = sizeEnd[src];
        cell[dst] = cell[src];
        rot[dst] = rot[src];
        rotV[dst] = rotV[src];
        heat[dst] = heat[src];
        seed[dst] = seed[src];
    }

    //  RENDER — all effects are written as quads into one vertex buffer.
    //  x/z are relative to (ox, oz); y and sizes are world metres.
    private double ox, oz;
    private float cx, cy, cz; // camera position, origin-relative
    private float rx, ry, rz, ux, uy, uz; // camera right/up unit vectors
    private final long[] order = new long[MAXP]; // sortKey<<32 | particleIndex; sortable as a primitive

    /**
     * Rebuilds the vertex array for this frame: scorches first, then sorted particles, then bolts.
     * Positions are made relative to (ox, oz) so large world coordinates stay precise in float.
     * Must run before upload, which sends the quadCount quads written here.
     */
    void draw(double ox, double oz, float[] camPos, float[] right, float[] up,
              float[] boltOrigin) {
        this.ox = ox;
        this.oz = oz;
        cx = camPos[0];
        cy = camPos[1];
        cz = camPos[2];
        rx = right[0];
        ry = right[1];
        rz = right[2];
        ux = up[0];
        uy = up[1];
        uz = up[2];
        // Restarting at zero lets quad and beam overwrite the previous frame's vertices in place.
        quadCount = 0;

        //  SCORCHES: flat ground decals within 160 m.
        for (int i = 0; i < MAXSC; i++) {
            float a = scA[i];
            if (a <= 0) continue;
            float x = (float) (scX[i] - ox), z = (float) (scZ[i] - oz);
            // Culling uses horizontal distance to the camera only.
            if ((x - this.cx) * (x - this.cx) + (z - this.cz) * (z - this.cz) > 160f * 160f) continue;
            flat(x, 0.025f, z, scS[i], scR[i], C_SCORCH, 0, 0, 0, a * 0.9f);
        }

        //  PARTICLES: drawn far to near.
        int live = 0;
        for (int i = 0; i < particleCount; i++) {
            if (life[i] < 0) continue;
            float dx = (float) (px[i] - ox) - this.cx, dy = py[i] - this.cy, dz = (float) (pz[i] - oz) - this.cz;
            // Squared distance is non-negative, so its IEEE bit pattern sorts in the same order as
            // its value; placing it in the high 32 bits and the index in the low bits lets a
            // primitive long sort order particles by distance.
            order[live++] = ((long) Float.floatToIntBits(dx * dx + dy * dy + dz * dz) << 32) | i;
        }
        Arrays.sort(order, 0, live);
        // Walking the sorted keys backwards draws far particles first, so nearer translucent quads
        // land on top.
        for (int k = live - 1; k >= 0; k--) {
            // Particles stop 400 quads short of MAXQ; when the cap is hit, the nearest particles
            // are the ones dropped.
            if (quadCount >= MAXQ - 400) break; // leave headroom for bolts
            particle((int) (order[k] & 0xFFFFFFFFL));
        }

        // lightning goes last, into the reserved headroom.
        bolts(boltOrigin);
    }

    /**
     * Smoothstep: clamps (x - a) / (b - a) to [0, 1] and eases it; smooth(0, 0.06, 0.03) is 0.5. a
     * must differ from b.
     */
    private static float smooth(float a, float b, float x) {
        float t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Linear interpolation; t = 0 gives a, t = 1 gives b.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Chooses colour, size and quad shape for one particle from its kind and normalised age, and
     * emits it through sprite, upright or stretched. Bright kinds use colour values above 1, and
     * several kinds emit zero alpha and carry their brightness in colour alone.
     */
    private void particle(int i) {
        // Normalised age runs from 0 at spawn to just below 1, because step removes a particle
        // once life reaches max and draw skips negative life.
        float a = life[i] / max[i], heat0 = heat[i];
        float dx = (float) (px[i] - ox), y = py[i], dz = (float) (pz[i] - oz);
        int cellIdx = cell[i];
        float r, g, b, alpha, size, fade;

        switch (kind[i]) {
            case FIRE -> {
                // Three-phase colour ramp: white-hot at a = 0, orange by 0.25, dark red by 0.6,
                // nearly black at the end.
                if (a < 0.25f) {
                    float s = a / 0.25f;
                    r = mix(6.5f, 4.2f, s);
                    g = mix(3.9f, 1.7f, s);
                    b = mix(1.5f, 0.4f, s);
                } // burst flash
                else if (a < 0.6f) {
                    float s = (a - 0.25f) / 0.35f;
                    r = mix(4.2f, 1.6f, s);
                    g = mix(1.7f, 0.35f, s);
                    b = mix(0.4f, 0.06f, s);
                } else {
                    float s = (a - 0.6f) / 0.4f;
                    r = mix(1.6f, 0.03f, s);
                    g = mix(0.35f, 0.028f, s);
                    b = mix(0.06f, 0.025f, s);
                }
                // Ease-out growth: at a = 0.5 the size has covered 75% of the way from sizeStart
                // to sizeEnd.
                size = sizeStart[i] + (sizeEnd[i] - sizeStart[i]) * (1 - (1 - a) * (1 - a));
                float rxa = dx - cx, rya = y - cy, rza = dz - cz;
                // Fades in over the first 6% of life, out over the last 28%, and also fades when
                // within 2 to 2 + 2 * size metres of the camera.
                fade = smooth(0, 0.06f, a) * (1 - smooth(0.72f, 1, a))
                        * smooth(2f, 2f + size * 2f, (float) Math.sqrt(rxa * rxa + rya * rya + rza * rza)); // fades out close to the camera
                alpha = mix(0.12f, 0.6f, a) * fade;
                float s = fade * heat0;
                sprite(dx, y, dz, size, rot[i], cellIdx, r * s, g * s, b * s, alpha);
            }
            case TONGUE -> { // height swells, then settles over its life
                fade = smooth(0, 0.15f, a) * (1 - smooth(0.55f, 1, a)) * heat0;
                // Height peaks at sizeEnd when a is about 0.36 and falls to 0.55 * sizeEnd from a
                // = 1/1.4 (about 0.71) onward, since the sine term then stays at sin(π).
                float height = sizeEnd[i] * ((float) Math.sin(Math.min(1, a * 1.4f) * Math.PI) * 0.45f + 0.55f);
                // Width narrows to 65% of sizeStart by the end of life; alpha is a tenth of the
                // fade.
                upright(dx, y, dz, sizeStart[i] * (1 - a * 0.35f), height, cellIdx, fade * 5.0f, fade * 1.75f, fade * 0.4f, fade * 0.1f);
            }
            case SMOKE, DUST -> {
                if (kind[i] == DUST) {
                    alpha = 0.42f * smooth(0, 0.1f, a) * (float) Math.pow(1 - a, 1.5);
                    r = 0.36f;
                    g = 0.32f;
                    b = 0.26f;
                } else {
                    // Hot puffs from fires and explosions have positive heat; cool puffs store
                    // their grey level as negative heat.
                    boolean hot = heat0 > 0; // hot smoke glows then cools to grey
                    float cool = hot ? 0.075f : -heat0;
                    alpha = (hot ? 0.72f : 0.5f) * smooth(0, 0.12f, a) * (float) Math.pow(1 - a, 1.4);
                    r = cool;
                    g = cool * 0.97f;
                    b = cool * 0.94f;
                    if (hot) {
                        // The glow lasts only the first 20% of life: at a = 0.1 it is 0.25 * heat.
                        float glow = (float) Math.pow(Math.max(0, 1 - a * 5), 2) * heat0;
                        r += 0.9f * glow;
                        g += 0.3f * glow;
                        b += 0.06f * glow;
                    }
                }
                // Square-root growth expands quickly at first: at a = 0.25 the size is halfway.
                size = sizeStart[i] + (sizeEnd[i] - sizeStart[i]) * (float) Math.sqrt(a);
                float rxa = dx - cx, rya = y - cy, rza = dz - cz;
                fade = alpha * smooth(3, 3f + size * 2.5f, (float) Math.sqrt(rxa * rxa + rya * rya + rza * rza)); // fades out close to the camera
                // Nearly invisible puffs are skipped so they use no quads.
                if (fade < 0.004f) return;
                sprite(dx, y, dz, size, rot[i], cellIdx, r * fade, g * fade, b * fade, fade);
            }
            case EMBER -> {
                // Fast flicker between 0.2 and 1.0.
                float flicker = (float) Math.sin(time * 23 + seed[i]) * 0.4f + 0.6f;
                fade = flicker * (1 - smooth(0.6f, 1, a)); // additive flicker, fades at end of life
                sprite(dx, y, dz, sizeStart[i], 0, cellIdx, fade * 7.0f, fade * 2.6f, fade * 0.5f, 0);
            }
            case SPARK, ZAP -> { // micro-streaks oriented along velocity
                float life1 = 1 - a; // linear fade
                // Streak length is 4% of speed, clamped to 0.12–1.1 m: a 10 m/s spark draws a 0.4
                // m streak.
                float streakLen = Math.max(0.12f, Math.min(1.1f, (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i]) * 0.04f));
                if (kind[i] == SPARK) // hot orange sparks
                    stretched(dx, y, dz, vx[i], vy[i], vz[i], streakLen, sizeStart[i], cellIdx,
                            life1 * 11, mix(6, 2.2f, a) * life1, mix(2.2f, 0.3f, a) * life1);
                else // lightning flecks are blue-white
                    stretched(dx, y, dz, vx[i], vy[i], vz[i], streakLen, sizeStart[i], cellIdx,
                            life1 * 4, life1 * 7, life1 * 14);
                return;
            }
            case FLASH -> {
                float d = 1 - a;
                // Grows from 0.7 to 1.2 of sizeStart while brightness falls with the square of
                // remaining life.
                size = sizeStart[i] * (0.7f + a * 0.5f); // grows as it fades
                float dd = d * d;
                sprite(dx, y, dz, size, rot[i], cellIdx, dd * 9, dd * 6, dd * 2.8f, 0);
            }
            case DEBRIS -> { // dark tumbling chunk
                // Opaque black until 80% of life, then fades.
                alpha = 0.95f * (1 - smooth(0.8f, 1, a));
                sprite(dx, y, dz, sizeStart[i], rot[i], cellIdx, 0, 0, 0, alpha);
            }
            case GLOW -> { // zap flash: bright, cool blue-white, fast fade
                float d = 1 - a;
                float dd = d * d;
                sprite(dx, y, dz, sizeStart[i], 0, cellIdx, dd * 2.2f, dd * 4.2f, dd * 11, 0);
            }
            default -> {
            }
        }
    }

    /**
     * Writes one vertex in BP-float layout at vertexPos and advances it; callers set vertexPos
     * first.
     */
    private void vert(float x, float y, float z, float u, float v, float r2, float g2, float b2, float a) {
        vtx[vertexPos++] = x;
        vtx[vertexPos++] = y;
        vtx[vertexPos++] = z;
        vtx[vertexPos++] = u;
        vtx[vertexPos++] = v;
        vtx[vertexPos++] = r2;
        vtx[vertexPos++] = g2;
        vtx[vertexPos++] = b2;
        vtx[vertexPos++] = a;
    }

    // Emit one quad: centre ± (du,dv) in the supplied plane, sampling sub-image `cell`.
    // The same colour and alpha go to all four vertices.
    private void quad(float x, float y, float z, float sux, float suy, float suz, float svx, float svy, float svz,
                      int cellIdx, float r, float g, float b, float a) {
        if (quadCount >= MAXQ) return;
        // Low two bits of the cell index pick the column and the higher bits the row; cell 14
        // gives column 2, row 3, so u0 = 0.502 and v0 = 0.752.
        float u0 = 0.002f + (cellIdx & 3) * 0.25f, v0 = 0.002f + (cellIdx >> 2) * 0.25f,
                u1 = u0 + 0.246f, v1 = v0 + 0.246f; // inset so neighbouring cells don't bleed in
        // Each quad occupies a fixed slot derived from quadCount, so the index buffer built in the
        // constructor matches it.
        vertexPos = quadCount * BP * 4;
        vert(x - sux - svx, y - suy - svy, z - suz - svz, u0, v1, r, g, b, a);
        vert(x + sux - svx, y + suy - svy, z + suz - svz, u1, v1, r, g, b, a);
        vert(x + sux + svx, y + suy + svy, z + suz + svz, u1, v0, r, g, b, a);
        vert(x - sux + svx, y - suy + svy, z - suz + svz, u0, v0, r, g, b, a);
        quadCount++;
    }

    // Camera-facing quad with in-plane rotation.
    private void sprite(float x, float y, float z, float size, float angle, int cellIdx,
                        float r, float g, float b, float a) {
        // Skips sprites within 0.3 m of the camera.
        float dx = cx - x, dy = cy - y, dz = cz - z;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.3f) return;
        // Moves the sprite toward the camera by half its size, capped at half the distance; size 2
        // at 10 m gives clamp 0.1, a 1 m shift.
        float f = size * 0.5f, clamp = Math.min(f, dist * 0.5f) / dist; // pull toward the camera by up to half the distance
        float sy2 = y + dy * clamp;
        // Keeps the sprite centre at least 0.42 * size above y = 0.
        sy2 = Math.max(sy2, size * 0.42f);

        // Rotates the camera right and up vectors by angle within the view plane, scaled to half
        // the size.
        float c = (float) Math.cos(angle) * f, s = (float) Math.sin(angle) * f;
        float ax = rx * c + ux * s, ay = ry * c + uy * s, az = rz * c + uz * s,
                bx = -rx * s + ux * c, by = -ry * s + uy * c, bz = -rz * s + uz * c;
        quad(x + dx * clamp, sy2, z + dz * clamp, ax, ay, az, bx, by, bz,
                cellIdx, r, g, b, a);
    }

    // Upright quad turned toward the camera around the vertical axis, for flame tongues.
    private void upright(float x, float y, float z, float width, float height, int cellIdx,
                         float r, float g, float b, float a) {
        // Uses horizontal distance only, so the quad stays vertical; skipped within 0.5 m.
        float dx = x - cx, dz = z - cz;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        if (dist < 0.5f) return;
        float clamp = Math.min(width * 0.6f, dist * 0.3f) / dist; // pulled slightly toward the camera
        float f = height * 0.5f;
        // Centre is raised by half the height so the base sits at y; the width axis is the
        // horizontal perpendicular to the camera direction.
        quad(x - dx * clamp, y + f, z - dz * clamp,
                -dz / dist * width * 0.5f, 0, dx / dist * width * 0.5f,
                0, f, 0, cellIdx, r, g, b, a);
    }

    // Flat horizontal quad on the ground, used for scorches.
    private void flat(float x, float y, float z, float size, float angle, int cellIdx,
                      float r, float g, float b, float a) {
        // Axes (c, 0, s) and (-s, 0, c) are the x and z axes rotated by angle about the vertical.
        float f = size * 0.5f, c = (float) Math.cos(angle) * f, s = (float) Math.sin(angle) * f;
        quad(x, y, z, c, 0, s, -s, 0, c, cellIdx, r, g, b, a);
    }

    // Velocity-stretched streak: width across screen, length along motion (clamped).
    private void stretched(float x, float y, float z, float svx, float svy, float svz,
                           float streakLen, float width, int cellIdx, float r, float g, float b) {
        // Skips a particle at rest, which has no direction to stretch along.
        float vl = (float) Math.sqrt(svx * svx + svy * svy + svz * svz);
        if (vl < 1e-4f) return;
        float nx = svx / vl, ny = svy / vl, nz = svz / vl; // along-motion axis
        float vx2 = cx - x, vy2 = cy - y, vz2 = cz - z; // view axis
        // Cross product of the motion axis and the direction to the camera gives the width axis;
        // it vanishes when the particle moves straight toward or away from the camera, which the
        // next check skips.
        float sx2 = ny * vz2 - nz * vy2, sy = nz * vx2 - vz2 * nx, sz = vy2 * nx - vx2 * ny; // side = along x view
        float sl = (float) Math.sqrt(sx2 * sx2 + sy * sy + sz * sz);
        if (sl < 1e-4f) return;
        float halfWidth = width * 0.5f;
        sx2 *= halfWidth / sl;
        sy *= halfWidth / sl;
        sz *= halfWidth / sl;
        float halfLen = streakLen * 0.5f;
        // Centre is moved back half a length, so the streak trails from the particle's position
        // back along its path.
        quad(x - nx * halfLen, y - ny * halfLen, z - nz * halfLen, nx * halfLen, ny * halfLen, nz * halfLen, sx2, sy, sz, cellIdx, r, g, b, 0);
    }

    // One lightning filament as a camera-facing ribbon.
    private void beam(float ax, float ay, float az, float bx, float by, float bz,
                      float width, int cellIdx, float r, float g, float b) {
        // Builds its own vertices rather than calling quad so it can use a single v coordinate
        // across the cell.
        if (quadCount >= MAXQ) return;
        float dx = bx - ax, dy = by - ay, dz = bz - az; // axis
        float t2x = (ax + bx) * 0.5f - cx, t2y = (ay + by) * 0.5f - cy,
                t2z = (az + bz) * 0.5f - cz, // axis x view
        sx2 = dy * t2z - dz * t2y, sy2 = dz * t2x - dx * t2z, sz2 = dx * t2y - dy * t2x;
        // The side axis comes from the cross product of the segment with the direction from the
        // camera to its midpoint.
        float sl2 = (float) Math.sqrt(sx2 * sx2 + sy2 * sy2 + sz2 * sz2);
        if (sl2 < 1e-5f) return; // looking down the bolt — no ribbon
        // Apparent width: floor by distance; thinner filaments are widened and dimmed instead.
        float dist = (float) Math.sqrt(t2x * t2x + t2y * t2y + t2z * t2z);
        // Minimum width grows 0.0032 m per metre of distance; at 100 m a 0.11 m core becomes 0.32
        // m wide at about 34% brightness.
        float screen = 0.0032f * dist;
        if (width < screen) {
            float keep = width / screen;
            r *= keep;
            g *= keep;
            b *= keep;
            width = screen;
        }

        float hw = width * 0.5f;
        sx2 *= hw / sl2;
        sy2 *= hw / sl2;
        sz2 *= hw / sl2;
        // u spans the cell's width while v stays on its middle row, so the texture's horizontal
        // profile gives the ribbon its cross-section.
        float u0 = 0.002f + (cellIdx & 3) * 0.25f, u1 = u0 + 0.246f,
                vCoord = 0.125f + (cellIdx >> 2) * 0.25f; // middle row of the cell
        vertexPos = quadCount * BP * 4;
        vert(ax - sx2, ay - sy2, az - sz2, u0, vCoord, r, g, b, 0);
        vert(ax + sx2, ay + sy2, az + sz2, u1, vCoord, r, g, b, 0);
        vert(bx + sx2, by + sy2, bz + sz2, u1, vCoord, r, g, b, 0);
        vert(bx - sx2, by - sy2, bz - sz2, u0, vCoord, r, g, b, 0);
        quadCount++;
    }

    // Lightning bolts from the origin to each live strike point, with side branches.
    private void bolts(float[] origin) {
        // Draws each live bolt as halo, glow and core ribbons along the jagged path plus its
        // branches, and records the brightest bolt's midpoint in zapPos and its brightness in
        // zapLevel. Runs inside draw, so shapes change on draw calls, timed by the counters step
        // advances.
        float brightest = 0;
        for (int i = 0; i < MAXZ; i++) {
            float t = zT[i];
            // Idle slots, including those set to 9 by clear, are skipped.
            if (t > ZAP_LIFE) continue;
            float tx = (float) (zX[i] - ox), ty = zY[i], tz = (float) (zZ[i] - oz);
            float[] p = zPts[i];
            // Reshaping re-jags the whole path from the current origin to the strike point with
            // roughness 0.3 and regenerates one to ZB branches.
            if (zShape[i] >= ZAP_RESHAPE) {
                zShape[i] = 0;
                jag(p, ZP, origin[0], origin[1], origin[2], tx, ty, tz, 0.3f);
                zBrN[i] = rnd.nextInt(ZB) + 1;
                for (int k = 0; k < zBrN[i]; k++) {
                    // Branches start at path point 4–24 and aim along the chord to the point six
                    // further on, extended by reach with random spread; at + 10 stays within the
                    // 33 points.
                    int at = rnd.nextInt(21);
                    int s = (at + 4) * 3;
                    float bx = p[s], by = p[s + 1], bz = p[s + 2];
                    int e = (at + 10) * 3;
                    float dx = p[e] - bx, dy = p[e + 1] - by, dz = p[e + 2] - bz;
                    float reach = randRange(0.8f, 1.6f);
                    jag(zBr[i][k], 9, bx, by, bz, dx * reach + bx + randRange(-1.2f, 1.2f), dy * reach + by + randRange(-0.6f, 1f),
                            dz * reach + bz + randRange(-1.2f, 1.2f), 0.35f);
                }
            } else {
                // follow the moving origin; the shift fades out toward the strike point
                float sx = origin[0] - p[0], sy = origin[1] - p[1], sz = origin[2] - p[2];
                // Between reshapes, weight 1 - k/32 moves point 0 fully onto the new origin and
                // leaves point 32, the strike point, in place.
                for (int k = 0; k < ZP; k++) {
                    float w = 1 - k / 32f;
                    int m = k * 3;
                    p[m] += sx * w;
                    p[m + 1] += sy * w;
                    p[m + 2] += w * sz;
                }
            }
            // Each restrike resets the flash to full, and it decays with a 35 ms time constant;
            // brightness never drops below 0.3. At t = 0.12 the pulse at 0.1 gives
            // exp(-0.02/0.035), about 0.56.
            float[] pulses = {0, 0.1f, 0.22f, 0.33f}; // restrike times
            float flash = 0.3f;
            for (int k = 0; k < 4; k++) {
                float p0 = pulses[k];
                if (t >= p0) flash = Math.max(flash, (float) Math.exp(-(t - p0) / 0.035f));
            }
            // Random 0.8–1.2 flicker, then a fade to zero between t = 0.36 and 0.5.
            float bright = flash * ((rnd.nextFloat() * 0.4f + 0.8f) * (1 - smooth(0.36f, 0.5f, t)));
            if (bright > brightest) {
                // Index 48 is point 16, the middle of the 33-point path.
                zapPos[0] = p[48];
                zapPos[1] = p[49];
                zapPos[2] = p[50];
                brightest = bright;
            }
            // Ribbons span 8, 2 and 1 path steps for halo, glow and core, so one bolt emits 4 + 16
            // + 32 quads plus 8 per branch; beam drops any beyond MAXQ.
            for (int k = 0; k + 8 < ZP; k += 8) { // wide halo
                int s = k * 3, e = (k + 8) * 3;
                beam(p[s], p[s + 1], p[s + 2], p[e], p[e + 1], p[e + 2], 2.6f, C_SOFT, bright * 0.1f, bright * 0.2f, bright * 0.6f);
            }
            for (int k = 0; k + 2 < ZP; k += 2) { // glow
                int s = k * 3, e = (k + 2) * 3;
                beam(p[s], p[s + 1], p[s + 2], p[e], p[e + 1], p[e + 2], 0.45f, C_SOFT, bright * 0.45f, bright * 0.8f, bright * 2.2f);
            }
            for (int k = 0; k + 1 < ZP; k++) { // core
                int s = k * 3;
                beam(p[s], p[s + 1], p[s + 2], p[s + 3], p[s + 4], p[s + 5], 0.11f, C_SOFT, bright * 8.0f,
                        bright * 10.0f, bright * 17.0f);
            }
            // Branch segments dim linearly toward their tips.
            for (int k = 0; k < zBrN[i]; k++) {
                float[] br = zBr[i][k];
                for (int j = 0; j + 1 < 9; j++) {
                    float fade = 1 - j / 9f;
                    int s = j * 3;
                    beam(br[s], br[s + 1], br[s + 2], br[s + 3], br[s + 4], br[s + 5], 0.08f, C_SOFT,
                            4.5f * bright * fade, 6.0f * bright * fade, 12.0f * bright * fade);
                }
            }
        }
        // Stays 0 when no bolt is live, since step reset it.
        zapLevel = brightest;
    }

    /**
     * Copies this frame's quads to the engine and sets the renderable's index range; with no quads
     * it only hides the entity.
     */
    void upload() {
        RenderableManager rm = engine.getRenderableManager();
        if (quadCount == 0) {
            if (shown) {
                scene.removeEntity(ent);
                shown = false;
            }
            return;
        }

        ByteBuffer buf = bufs[bufI];
        FloatBuffer floats = fbufs[bufI];
        // Rotates through the three buffers, so the one handed to the engine is not rewritten on
        // the next two uploads.
        bufI = (bufI + 1) % bufs.length;
        ((Buffer) floats).clear();
        // fbufs[bufI] is a float view over buf, so writing floats fills buf; buf's limit is then
        // set in bytes, four per float.
        floats.put(vtx, 0, quadCount * BP * 4);
        ((Buffer) buf).clear();
        ((Buffer) buf).limit(quadCount * BP * 4 * 4);
        vb.setBufferAt(engine, 0, buf);
        // Six indices per quad, matching the two triangles per quad built in the constructor.
        rm.setGeometryAt(rm.getInstance(ent), 0, RenderableManager.PrimitiveType.TRIANGLES,
                vb, ib, 0, quadCount * 6);
        if (!shown) {
            scene.addEntity(ent);
            shown = true;
        }
    }

    /**
     * Number of live particles, including delayed ones.
     */
    int count() {
        return particleCount;
    }

    // ── lifetime ─────────────────────────────────────────────
    // Frees the entity and the engine-owned buffers.
    void release() {
        // Removes the entity from the scene before destroying its engine components and the entity
        // itself, then frees the buffers; the object must not be used afterwards.
        scene.removeEntity(ent);
        engine.destroyEntity(ent);
        EntityManager.get().destroy(ent);
        engine.destroyVertexBuffer(vb);
        engine.destroyIndexBuffer(ib);
    }

    /**
     * Setting zT above ZAP_LIFE marks bolts idle; particles are discarded just by resetting the
     * count.
     */
    void clear() {
        particleCount = 0;
        for (int i = 0; i < MAXSC; i++) scA[i] = 0;
        for (int i = 0; i < MAXZ; i++) zT[i] = 9f;
    } // drops all particles, scorches and bolts

    Fx3D(Engine engine, Scene scene, MaterialInstance fxMaterial) {
        this.engine = engine;
        this.scene = scene;
        // Interleaved layout in one buffer: position at byte 0, UV at byte 12 and colour at byte
        // 20, with a 36-byte stride, matching vert.
        vb = new VertexBuffer.Builder().bufferCount(1).vertexCount(MAXQ * 4)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, BP * 4)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 3 * 4, BP * 4)
                .attribute(VertexBuffer.VertexAttribute.COLOR, 0, VertexBuffer.AttributeType.FLOAT4, 5 * 4, BP * 4)
                .build(engine);
        ByteBuffer indexBuf = ByteBuffer.allocateDirect(MAXQ * 6 * 2).order(ByteOrder.nativeOrder());
        ShortBuffer shortBuf = indexBuf.asShortBuffer();
        // Each quad's four vertices form triangles (0,1,2) and (0,2,3); the largest index, 9599,
        // fits in an unsigned short.
        for (int q = 0; q < MAXQ; q++) {
            short base = (short) (q * 4);
            shortBuf.put(base).put((short) (base + 1)).put((short) (base + 2))
                    .put(base).put((short) (base + 2)).put((short) (base + 3));
        }
        ib = new IndexBuffer.Builder().bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .indexCount(MAXQ * 6).build(engine);
        ib.setBuffer(engine, indexBuf);
        // Each buffer matches vtx in bytes; native byte order is set before taking the float view.
        for (int i = 0; i < bufs.length; i++) {
            bufs[i] = ByteBuffer.allocateDirect(vtx.length * 4).order(ByteOrder.nativeOrder());
            fbufs[i] = bufs[i].asFloatBuffer();
        }
        ent = EntityManager.get().create();
        // Culling is disabled, so the fixed bounding box does not hide effects outside it;
        // geometry starts at one quad and upload replaces the range each non-empty frame.
        new RenderableManager.Builder(1).boundingBox(new Box(0, 0, 0, 400, 200, 400)).culling(false)
                .castShadows(false).receiveShadows(false).priority(6)
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vb, ib, 0, 6).material(0, fxMaterial)
                .build(engine, ent);
        // All bolt slots start idle and all scorch slots empty.
        for (int i = 0; i < MAXZ; i++) zT[i] = 9f;
        for (int i = 0; i < MAXSC; i++) scA[i] = 0;
    }

/**
 * Scorch decals: world position, rotation, size and alpha; alpha 0 marks an unused slot.
 */
private static final int MAXSC = 10; // max scorches
private final double[] scX = new double[MAXSC], scZ = new double[MAXSC];
private final float[] scR = new float[MAXSC], scS = new float[MAXSC], scA = new float[MAXSC];
/**
 * Total scorches created; its value modulo MAXSC is the next slot to overwrite.
 */
private int scNext;

}
