/*
 * Renders the game's 3D view with Filament on its own SurfaceView, driven by Choreographer. Each
 * frame, under GameView's lock, it advances the game, places the camera behind the player, turns
 * new entries of GameView's effect rings into Fx3D effects and rebuilds every solid shape as
 * coloured quads in one vertex array. After the lock is released it copies those quads into one of
 * three rotating direct buffers and renders, but only while a swap chain exists and between resume
 * and pause. The same camera maths backs the Projector that GameView uses to place its 2D
 * overlays, and destroy releases every Filament object the constructor made.
 */
package de.raltevik.wasteland;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.filament.Box;
import com.google.android.filament.Camera;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.IndexBuffer;
import com.google.android.filament.LightManager;
import com.google.android.filament.Material;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderableManager;
import com.google.android.filament.Scene;
import com.google.android.filament.SwapChain;
import com.google.android.filament.VertexBuffer;
import com.google.android.filament.View;
import com.google.android.filament.Viewport;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Random;

/**
 * 3D-Ansicht auf Filament unter der GameView: Strasse, Deko, Schilder, Objekte und Auto als
 * einfarbige Formen in einem Vertex-Puffer, dazu die Effekte aus Fx3D. Die Szene rechnet in Metern:
 * 100 Welteinheiten sind 1 m.
 */
final class Scene3D implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    /**
     * When set, doFrame logs GameView.maxDraw at most every two seconds and then resets it to 0.
     */
    static boolean perfLog;

    /** Strassenposition (x quer -1..1, z entlang, reach Hoehe) auf Bildschirm-Pixel. */
    interface Projector {
        /**
         * Writes screen x, y and a scale (pixels per world unit at that depth) into out; false
         * means the point lies nearer than NEAR, so nothing was written.
         */
        boolean project(World world, float x, float z, float reach, float[] out);
    }

    /** Colour of each car by catalogue index: the car on the road and its garage preview. */
    static final int[] CAR_COLOR = {0xFFE53935, 0xFF1E88E5, 0xFFFDD835, 0xFF43A047, 0xFFFB8C00,
            0xFF8E24AA, 0xFF00ACC1, 0xFF6D4C41, 0xFFECEFF1, 0xFF546E7A};

    /**
     * With 100 world units per metre, a world distance of 2500 becomes 25 m in the scene.
     */
    private static final float M = 0.01f; // metres per world unit
    /**
     * FAR reaches past DRAW segments of SEG units, so the whole drawn road stays inside the
     * frustum; NEAR is also the cut-off that project uses.
     */
    private static final float NEAR = 50f, FAR = World.DRAW * World.SEG + 5000f; // world units
    // Quads per frame and floats per vertex (3 position, 2 UV, 4 colour), as in Fx3D.
    private static final int MAXQ = 3000, BP = 9;
    // Deco types 1..6 (World.D_*): half width, half length, height in metres, colour.
    private static final float[][] DECO = {{0.9f, 0.9f, 5.5f}, {1.6f, 1.3f, 1.4f}, {0.35f, 0.35f, 3.2f},
            {0.12f, 0.12f, 1.4f}, {0.7f, 0.7f, 0.9f}, {0.45f, 0.4f, 0.5f}};
    /**
     * Same row order as DECO: deco type d uses row d - 1.
     */
    private static final int[] DECO_C = {0xFF2E6B2E, 0xFF8A8178, 0xFF4F8A3A, 0xFFE8E2D0, 0xFF222222, 0xFFE9E4D4};
    // Object types MUTANT, BOMBER, CLAW, CLINGER, then BARREL, WRECK, BLOCK (index type - 6).
    private static final float[][] OBJ = {{0.55f, 0.3f, 2f}, {0.6f, 0.35f, 2f}, {0.8f, 0.45f, 2.8f},
            {0.5f, 0.45f, 1f}, {0.85f, 0.85f, 1.2f}, {2.5f, 2f, 1.5f}, {1.8f, 0.8f, 1.1f}};
    /**
     * build indexes OBJ and OBJ_C with the type for types below World.BARREL and with type minus 6
     * for the rest.
     */
    private static final int[] OBJ_C = {0xFF6E8B3D, 0xFFE0662B, 0xFF7B3F8C, 0xFF9CCB3B, 0xFFC62828,
            0xFF7A4A2A, 0xFF9E9E9E};

    /**
     * Owner of the world, the effect rings and the lock; doFrame reads all of them only inside
     * synchronized (game.lock).
     */
    private final GameView game;
    private final SurfaceView surface;
    final Engine engine;
    private final com.google.android.filament.Renderer renderer;
    private SwapChain swapChain;
    private final View view;
    final Scene scene;
    private final Camera camera;
    private final int camEnt;
    final int ent; // the shapes
    final int light; // flash of the brightest electro bolt (Fx3D.zapPos, zapLevel)
    private final Material material;
    /**
     * Two instances of the one material: shapeMat on this class's renderable, fxMat handed to
     * Fx3D.
     */
    private final MaterialInstance shapeMat, fxMat;
    final VertexBuffer vb;
    private final IndexBuffer ib;
    /**
     * Three direct buffers with float views, used in turn by upload.
     */
    private final ByteBuffer[] bufs = new ByteBuffer[3];
    private final FloatBuffer[] fbufs = new FloatBuffer[3];
    /**
     * CPU-side staging for up to MAXQ quads of 4 vertices with BP floats each: 3000 * 4 * 9 =
     * 108000 floats.
     */
    private final float[] vtx = new float[MAXQ * 4 * BP];
    /**
     * bufI is the next buffer upload fills, quads the count written this frame, vp the write index
     * that vert advances.
     */
    private int bufI, quads, vp;
    final Fx3D fx;
    final Projector projector = this::project;
    /**
     * Used only to post the garage previews; destroy drops any post still pending.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();
    private Bitmap[] previews;

    /**
     * Cleared by pause so a callback already queued returns at once without re-posting.
     */
    private boolean running;
    private long lastFrame, lastLog;
    private int surfW, surfH;
    // last seen state of GameView's effect rings and of the world
    private World seenWorld;
    /**
     * Last sequence numbers consumed from each GameView ring; effects replays from these up to the
     * ring's current sequence.
     */
    private int seenSplat, seenExp, seenBolt, seenHit, seenSpark, seenShots;

    // Camera in world units (set by aim), frame origin in metres, per-frame vectors for Fx3D.
    private double camX, camZ;
    /**
     * Shake offsets in world units, recomputed every frame from World.shakeT and zero when it is
     * 0.
     */
    private float camY, camHd, shakeX, shakeY;
    /**
     * Camera position in metres; every vertex is stored relative to it, so scene coordinates stay
     * small near the camera however far the car has driven.
     */
    private double ox, oz;
    private final double[] fr = new double[3];
    private final float[] pt = new float[3], out = new float[3];
    /**
     * Only camPos[1] is set: the camera sits at the frame origin, so its x and z stay 0; right is
     * rewritten each frame, up never changes.
     */
    private final float[] camPos = new float[3], right = new float[3], up = {0, 1, 0}, boltFrom = new float[3];
    // current road segment: start and end centre (metres, frame-relative) and right vector * ROAD_W
    private float ax, az, arx, arz, bx, bz, brx, brz;

    Scene3D(Activity act, GameView game) {
        this.game = game;
        surface = new SurfaceView(act);
        surface.getHolder().addCallback(this);
        engine = Engine.create();
        renderer = engine.createRenderer();
        view = engine.createView();
        scene = engine.createScene();
        camEnt = EntityManager.get().create();
        camera = engine.createCamera(camEnt);
        view.setScene(scene);
        view.setCamera(camera);
        // Built without a material package, which only the stand-in allows; the app needs an
        // unlit vertex-colour material here.
        material = new Material.Builder().build(engine);
        // Both instances share the one material, so shapes and effects are shaded the same way.
        shapeMat = material.createInstance();
        fxMat = material.createInstance();
        // One interleaved buffer with a 36-byte stride: position at byte 0, UV at 12, colour at
        // 20.
        vb = new VertexBuffer.Builder().bufferCount(1).vertexCount(MAXQ * 4)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, BP * 4)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 3 * 4, BP * 4)
                .attribute(VertexBuffer.VertexAttribute.COLOR, 0, VertexBuffer.AttributeType.FLOAT4, 5 * 4, BP * 4)
                .build(engine);
        // Filled once: quad q uses vertices 4q..4q+3 as triangles (0,1,2) and (0,2,3); for q = 2
        // that is 8,9,10 and 8,10,11. The highest vertex, 11999, fits an unsigned short.
        ByteBuffer indexBuf = ByteBuffer.allocateDirect(MAXQ * 6 * 2).order(ByteOrder.nativeOrder());
        ShortBuffer shorts = indexBuf.asShortBuffer();
        for (int q = 0; q < MAXQ; q++) {
            short base = (short) (q * 4);
            shorts.put(base).put((short) (base + 1)).put((short) (base + 2))
                    .put(base).put((short) (base + 2)).put((short) (base + 3));
        }
        ib = new IndexBuffer.Builder().bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .indexCount(MAXQ * 6).build(engine);
        ib.setBuffer(engine, indexBuf);
        for (int i = 0; i < bufs.length; i++) {
            // Each buffer holds the full vtx array: 108000 floats, 432000 bytes.
            bufs[i] = ByteBuffer.allocateDirect(vtx.length * 4).order(ByteOrder.nativeOrder());
            fbufs[i] = bufs[i].asFloatBuffer();
        }
        ent = EntityManager.get().create();
        // Culling is off, so the fixed bounding box never hides geometry; the index count given
        // here is replaced by upload every frame.
        new RenderableManager.Builder(1).boundingBox(new Box(0, 0, 0, 500, 50, 500)).culling(false)
                .castShadows(false).receiveShadows(false)
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vb, ib, 0, 6).material(0, shapeMat)
                .build(engine, ent);
        scene.addEntity(ent);
        fx = new Fx3D(engine, scene, fxMat);
        light = EntityManager.get().create();
        // Starts dark; doFrame sets its position and intensity from Fx3D every frame.
        new LightManager.Builder(LightManager.Type.POINT).color(0.45f, 0.75f, 1f).intensity(0).falloff(15f)
                .build(engine, light);
        scene.addEntity(light);
        // Effects reported before the scene existed are not replayed.
        seenSplat = game.splatSeq;
        seenExp = game.expSeq;
        seenBolt = game.boltSeq;
        seenHit = game.hitSeq;
        seenSpark = game.sparkSeq;
        // Registered only after all Filament objects exist, so GameView never reaches a half-built
        // scene.
        game.setScene(this);
        game.setProjector(projector);
        // Posts to the main thread, so the previews arrive after the constructor returns.
        requestPreviews();
    }

    android.view.SurfaceView view() {
        return surface;
    }

    void resume() {
        // Guards against posting a second frame callback; lastFrame = 0 makes the first frame
        // after a pause use 1/60 s instead of the whole pause.
        if (running) return;
        running = true;
        lastFrame = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    void pause() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    void destroy() {
        // Stops frames first so doFrame cannot touch objects being destroyed; Fx3D is released
        // before fxMat, and entities leave the scene before they are destroyed, with
        // engine.destroy last.
        pause();
        surface.getHolder().removeCallback(this);
        main.removeCallbacksAndMessages(null);
        fx.release();
        scene.removeEntity(light);
        engine.destroyEntity(light);
        EntityManager.get().destroy(light);
        scene.removeEntity(ent);
        engine.destroyEntity(ent);
        EntityManager.get().destroy(ent);
        engine.destroyVertexBuffer(vb);
        engine.destroyIndexBuffer(ib);
        engine.destroyMaterialInstance(shapeMat);
        engine.destroyMaterialInstance(fxMat);
        engine.destroyMaterial(material);
        if (swapChain != null) engine.destroySwapChain(swapChain);
        swapChain = null;
        engine.destroyView(view);
        engine.destroyScene(scene);
        engine.destroyCameraComponent(camEnt);
        EntityManager.get().destroy(camEnt);
        engine.destroyRenderer(renderer);
        engine.destroy();
    }

    // ---- SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Until this runs, and after surfaceDestroyed, swapChain is null and doFrame still updates
        // the game but skips rendering.
        swapChain = engine.createSwapChain(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Stays 0 until the surface has a size; doFrame then falls back to GameView's size for the
        // projection.
        surfW = w;
        surfH = h;
        view.setViewport(new Viewport(0, 0, w, h));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (swapChain == null) return;
        // Waits for the engine to finish all pending work on this surface before its swap chain
        // goes.
        engine.flushAndWait();
        engine.destroySwapChain(swapChain);
        swapChain = null;
    }

    // ---- Frame

    @Override
    public void doFrame(long now) {
        if (!running) return;
        // Re-posted before the work so frames keep coming every vsync while running.
        Choreographer.getInstance().postFrameCallback(this);
        // First frame uses 1/60 s; later gaps are clamped to 0..0.1 s, so a 250 ms stall advances
        // the game by only 0.1 s.
        float dt = lastFrame == 0 ? 1 / 60f : Math.max(0, Math.min(0.1f, (now - lastFrame) / 1e9f));
        lastFrame = now;
        // Everything that reads or changes game state runs under the lock GameView holds while
        // drawing.
        synchronized (game.lock) {
            game.frame(dt);
            World w = game.world();
            if (w != seenWorld) { // new run or back to the menu: the old effects go
                seenWorld = w;
                // Shots fired in an earlier world must not throw casings now.
                seenShots = w.gunShots;
                fx.clear();
            }
            // Each axis gets a random offset of up to ±80 * shakeT world units: shakeT 0.5 gives
            // up to ±40 units, 0.4 m.
            shakeX = w.shakeT > 0 ? (rnd.nextFloat() - 0.5f) * w.shakeT * 160f : 0;
            shakeY = w.shakeT > 0 ? (rnd.nextFloat() - 0.5f) * w.shakeT * 160f : 0;
            // Must run before ox and oz are read, because it sets camX and camZ including the
            // shake.
            aim(w);
            ox = camX * M;
            oz = camZ * M;
            // The camera looks from the origin along the heading: forward (sin, 0, cos), right
            // (-cos, 0, sin); heading 0 looks down +z with right at -x.
            float sin = (float) Math.sin(camHd), cos = (float) Math.cos(camHd);
            camPos[1] = camY * M;
            right[0] = -cos;
            right[2] = sin;
            camera.lookAt(0, camPos[1], 0, sin, camPos[1], cos, 0, 1, 0);
            int vw = surfW > 0 ? surfW : game.getWidth(), vh = surfW > 0 ? surfH : game.getHeight();
            if (vw > 0 && vh > 0)
                camera.setProjection(Math.toDegrees(2 * Math.atan(vh / 2.0 / focal(vw, vh))),
                        (double) vw / vh, NEAR * M, FAR * M, Camera.Fov.VERTICAL);
            float carS = w.pos + World.PLAYER_Z;
            at(w, w.px, carS);
            // Bolts start 1.6 m above the car; pt[1] holds the road point's z.
            boltFrom[0] = pt[0];
            boltFrom[1] = 1.6f;
            boltFrom[2] = pt[1];
            effects(w, carS, dt);
            build(w, carS);
            fx.step(dt);
            fx.draw(ox, oz, camPos, right, up, boltFrom);
            LightManager lm = engine.getLightManager();
            int li = lm.getInstance(light);
            // The point light follows the brightest bolt, at 100000 intensity per unit of
            // zapLevel.
            lm.setPosition(li, fx.zapPos[0], fx.zapPos[1], fx.zapPos[2]);
            lm.setIntensity(li, fx.zapLevel * 100_000f);
            overlay(w, carS);
        }
        // Runs outside the lock: it reads only vtx and the buffers, which only this thread writes.
        upload();
        fx.upload();
        if (swapChain != null && renderer.beginFrame(swapChain, now)) {
            renderer.render(view);
            renderer.endFrame();
        }
        if (perfLog && now - lastLog > 2_000_000_000L) {
            lastLog = now;
            Log.i("Scene3D", String.format(Locale.ROOT, "maxDraw %.2f ms", GameView.maxDraw));
            GameView.maxDraw = 0;
        }
    }

    // Road width fills the screen's shorter side at the player's distance (classic DEPTH camera).
    private static float focal(int w, int h) {
        // Pinhole focal length in pixels: DEPTH * min(w, h) / 2, so a 1080-pixel short side gives
        // 540 * DEPTH.
        return World.DEPTH * Math.min(w, h) / 2f;
    }

    /** Camera: PLAYER_Z behind the player on the centre line, CAM_H up, along the player's heading. */
    private void aim(World w) {
        // Road frame at the car's distance; the camera sits PLAYER_Z behind it along the heading,
        // with shakeX applied along the right vector (-cos, sin).
        w.frame(w.pos + World.PLAYER_Z, fr);
        camHd = (float) fr[2];
        double sin = Math.sin(camHd), cos = Math.cos(camHd);
        camX = fr[0] - sin * World.PLAYER_Z - cos * shakeX;
        camZ = fr[1] - cos * World.PLAYER_Z + sin * shakeX;
        camY = World.CAM_H + shakeY;
    }

    private boolean project(World w, float x, float z, float reach, float[] o) {
        // Re-aims on each call so overlays use this frame's camera and shake, even when called
        // from GameView between frames.
        aim(w);
        w.frame(z, fr);
        // Road x in -1..1 times ROAD_W, offset along the segment's right vector, then made
        // camera-relative.
        double wx = fr[0] - Math.cos(fr[2]) * x * World.ROAD_W - camX;
        double wz = fr[1] + Math.sin(fr[2]) * x * World.ROAD_W - camZ;
        double sin = Math.sin(camHd), cos = Math.cos(camHd);
        // depth is the distance along the view direction, across the distance to the right of it.
        double depth = wx * sin + wz * cos;
        // Rejects points behind or too close to the camera, which also keeps the divisions below
        // away from zero.
        if (depth < NEAR) return false;
        double across = -wx * cos + wz * sin;
        int gw = game.getWidth(), gh = game.getHeight();
        float f = focal(gw, gh);
        // For example f = 800, across = 100 and depth = 1000 put the point 80 px right of the
        // centre; o[2] would be 0.8.
        o[0] = (float) (gw / 2f + f * across / depth);
        o[1] = (float) (gh / 2f - f * (reach - camY) / depth);
        o[2] = (float) (f / depth);
        return true;
    }

    /** Road point (x across in road units, s along) to frame metres in pt[0..1], heading in pt[2]. */
    private void at(World w, float x, double s) {
        // Same road-to-world mapping as project, but in metres relative to the frame origin ox,
        // oz.
        w.frame(s, fr);
        pt[0] = (float) ((fr[0] - Math.cos(fr[2]) * x * World.ROAD_W) * M - ox);
        pt[1] = (float) ((fr[1] + Math.sin(fr[2]) * x * World.ROAD_W) * M - oz);
        pt[2] = (float) fr[2];
    }

    /** New entries of GameView's rings become Fx3D effects; a dead car burns. */
    private void effects(World w, float carS, float dt) {
        GameView g = game;
        // Starting at max(seen, seq - MAX) replays only entries still in the ring: with a ring of
        // 8, seen 3 and seq 20, k runs 12..19 and older ones are skipped.
        for (int k = Math.max(seenExp, g.expSeq - GameView.MAXEXP); k < g.expSeq; k++) {
            int i = k % GameView.MAXEXP;
            at(w, g.expX[i], g.expZ[i]);
            // Fx3D takes scene metres without the frame origin, so ox and oz are added back to the
            // frame-relative pt.
            fx.explode(ox + pt[0], 0.4f, oz + pt[1], 1f);
        }
        seenExp = g.expSeq;
        for (int k = Math.max(seenSplat, g.splatSeq - GameView.MAXSPLAT); k < g.splatSeq; k++) {
            int i = k % GameView.MAXSPLAT;
            at(w, g.splatX[i], g.splatZ[i]);
            // a kill leaves a puff, a gun hit sparks back toward the camera
            if (g.splatKilled[i]) fx.smoke(ox + pt[0], 0.6f, oz + pt[1], 0.4f, 0.5f);
            else fx.sparks(ox + pt[0], 1.2f, oz + pt[1], 0, 0,
                    (float) Math.sin(pt[2]), (float) Math.cos(pt[2]), 8);
        }
        seenSplat = g.splatSeq;
        for (int k = Math.max(seenBolt, g.boltSeq - GameView.MAXBOLT); k < g.boltSeq; k++) {
            int i = k % GameView.MAXBOLT;
            at(w, g.boltX[i], g.boltZ[i]);
            fx.zap(ox + pt[0], 1f, oz + pt[1]);
        }
        seenBolt = g.boltSeq;
        for (int k = Math.max(seenHit, g.hitSeq - GameView.MAXHIT); k < g.hitSeq; k++) {
            // Hits carry only an x offset; they are placed at the car's distance.
            at(w, g.hitX[k % GameView.MAXHIT], carS);
            fx.explode(ox + pt[0], 0.3f, oz + pt[1], 0.5f);
        }
        seenHit = g.hitSeq;
        for (int k = Math.max(seenSpark, g.sparkSeq - GameView.MAXSPARK); k < g.sparkSeq; k++) {
            int side = g.sparkSide[k % GameView.MAXSPARK];
            // Sparks start at the car's left or right edge: side is ±1 times the car's half width
            // in road units.
            at(w, w.px + side * Data.CAR_HALF[w.car], carS);
            float sin = (float) Math.sin(pt[2]), cos = (float) Math.cos(pt[2]);
            // out of the car's side (against n = inward), trailing backwards
            fx.sparks(ox + pt[0], 0.4f, oz + pt[1], -sin, -cos, side * cos, -side * sin, 10);
        }
        seenSpark = g.sparkSeq;
        // A dead car keeps emitting fire every frame, scaled by dt so the amount does not depend
        // on frame rate.
        if (w.dead) {
            at(w, w.px, carS);
            fx.fire(ox + pt[0], 0.3f, oz + pt[1], 1.3f, dt * 2f, 1f, true);
        }
    }

    /** Car position and scale for the overlay; a casing per new gun shot. */
    private void overlay(World w, float carS) {
        // Ground point under the car gives GameView its screen position and scale.
        if (project(w, w.px, carS, 0, out)) game.overlayCar(out[0], out[1], out[2]);
        if (w.gunShots != seenShots) {
            // At most three casings per frame, however many shots came since the last frame.
            int n = Math.min(3, w.gunShots - seenShots);
            seenShots = w.gunShots;
            // the casing flies off away from the target
            int side = w.gunX > w.px ? -1 : 1;
            // Casings start 160 units above the road at the car; none are thrown when that point
            // does not project.
            if (project(w, w.px, carS, 160, out))
                for (int i = 0; i < n; i++) game.gunFired(out[0], out[1], side);
        }
    }

    // ---- Geometry: plain coloured quads, written like Fx3D's

    private void build(World w, float carS) {
        // Geometry is rebuilt from scratch each frame; quads counts what is written into vtx.
        quads = 0;
        // Starts one segment behind the current one so the road under the camera is drawn; clamped
        // at 0 at the start of a run.
        int first = Math.max(0, (int) (w.pos / World.SEG) - 1);
        float rw = World.ROAD_W * M;
        for (int i = first; i < first + World.DRAW; i++) {
            // Segment arrays are rings addressed through MASK, so b wraps to the start after the
            // last slot.
            int a = i & World.MASK, b = (i + 1) & World.MASK;
            ax = (float) (w.segX[a] * M - ox);
            az = (float) (w.segZ[a] * M - oz);
            // Right vector scaled to ROAD_W in metres, so x = ±1 in strip is the road edge and ±20
            // reaches far into the terrain.
            arx = (float) -Math.cos(w.segH[a]) * rw;
            arz = (float) Math.sin(w.segH[a]) * rw;
            bx = (float) (w.segX[b] * M - ox);
            bz = (float) (w.segZ[b] * M - oz);
            brx = (float) -Math.cos(w.segH[b]) * rw;
            brz = (float) Math.sin(w.segH[b]) * rw;
            // Colours alternate in bands of three segments: i = 0..2 use one set, 3..5 the other.
            boolean alt = (i / 3 & 1) == 0;
            // From left to right: terrain, kerb (0.1 road widths), road, kerb, terrain, all at y =
            // 0.
            strip(-20f, -1.1f, 0, alt ? 0xFFC2A26B : 0xFFB89863);
            strip(-1.1f, -1f, 0, alt ? 0xFFD32F2F : 0xFFEEEEEE);
            strip(-1f, 1f, 0, alt ? 0xFF4A4A4E : 0xFF444448);
            strip(1f, 1.1f, 0, alt ? 0xFFD32F2F : 0xFFEEEEEE);
            strip(1.1f, 20f, 0, alt ? 0xFFC2A26B : 0xFFB89863);
            // Centre dashes on the first two of every four segments, 0.01 m above the road so they
            // draw over it.
            if ((i & 3) < 2) strip(-0.015f, 0.015f, 0.01f, 0xFFE0E0E0);
            int d = w.deco[a];
            if (d > 0) {
                float x = w.decoX[a];
                // decoX is in road units, so it uses the same right vector as the strips.
                box(ax + arx * x, az + arz * x, w.segH[a], DECO[d - 1][0], DECO[d - 1][1], 0, DECO[d - 1][2],
                        DECO_C[d - 1]);
            }
            if (w.sign[a] != 0) { // turn warning: yellow board on a post at the turn's side
                // At 1.3 road widths the sign stands just outside the kerb, which ends at 1.1.
                float x = w.sign[a] * 1.3f;
                float sx = ax + arx * x, sz = az + arz * x;
                // Post from 0 to 2.2 m, then a 2 m wide board from 2.2 to 3.4 m.
                box(sx, sz, w.segH[a], 0.08f, 0.08f, 0, 2.2f, 0xFF757575);
                box(sx, sz, w.segH[a], 1f, 0.06f, 2.2f, 3.4f, 0xFFFFC107);
            }
        }
        GameView g = game;
        for (int k = 0; k < g.nDec; k++) { // ground decals of kills, newest first
            // Walks back from decNext - 1; the double modulo keeps the index non-negative, so
            // decNext 0 and k 0 give MAXDEC - 1.
            int i = ((g.decNext - 1 - k) % GameView.MAXDEC + GameView.MAXDEC) % GameView.MAXDEC;
            // Decals behind the player's position are not drawn.
            if (g.decZ[i] < w.pos) continue;
            at(w, g.decX[i], g.decZ[i]);
            // A 1.4 m square turned to the road heading: c and sn are its rotated half-size
            // vectors.
            float s = 0.7f, c = (float) Math.cos(pt[2]) * s, sn = (float) Math.sin(pt[2]) * s;
            quad(pt[0] - c - sn, 0.02f, pt[1] + sn - c, pt[0] + c - sn, 0.02f, pt[1] - sn - c,
                    pt[0] + c + sn, 0.02f, pt[1] - sn + c, pt[0] - c + sn, 0.02f, pt[1] + sn + c, 0xFF5A1010);
        }
        float far = w.pos + World.DRAW * World.SEG;
        for (int k = 0; k < w.objs.size(); k++) {
            World.Obj o = w.objs.get(k);
            // Only live objects between the player's position and the far end of the drawn road
            // get a box.
            if (o.dead || o.z < w.pos || o.z > far) continue;
            int t = o.type < World.BARREL ? o.type : o.type - 6;
            // Bosses are drawn 1.5 times larger in every dimension.
            float s = o.boss ? 1.5f : 1f;
            at(w, o.x, o.z);
            box(pt[0], pt[1], pt[2], OBJ[t][0] * s, OBJ[t][1] * s, 0, OBJ[t][2] * s, OBJ_C[t]);
        }
        // the car: body and cabin in its colour, charred when dead; clingers on its sides
        float half = Data.CAR_HALF[w.car];
        float hw = half * rw;
        // A dead car keeps its colour at 30 % brightness.
        int c = w.dead ? shade(CAR_COLOR[w.car], 0.3f) : CAR_COLOR[w.car];
        at(w, w.px, carS);
        // Body from 0.25 to 1.1 m, 1.9 times as long as wide; the cabin sits on it, smaller and
        // darker.
        box(pt[0], pt[1], pt[2], hw, hw * 1.9f, 0.25f, 1.1f, c);
        box(pt[0], pt[1], pt[2], hw * 0.7f, hw * 0.8f, 1.1f, 1.8f, shade(c, 0.8f));
        // The first clingL clingers hang on the left, the rest on the right; even k sits 75 units
        // behind the car, odd k 75 ahead.
        for (int k = 0; k < w.clingL + w.clingR; k++) {
            int side = k < w.clingL ? -1 : 1;
            at(w, w.px + side * (half + 0.04f), carS + (k & 1) * 150 - 75);
            box(pt[0], pt[1], pt[2], OBJ[World.CLINGER][0] * 0.7f, OBJ[World.CLINGER][1] * 0.7f, 0.3f, 1.2f, OBJ_C[World.CLINGER]);
        }
    }

    /** Across the current segment from road x0 to x1, at height y. */
    private void strip(float x0, float x1, float y, int c) {
        // Corners in order: start x0, start x1, end x1, end x0, matching the two triangles of the
        // index buffer.
        quad(ax + arx * x0, y, az + arz * x0, ax + arx * x1, y, az + arz * x1,
                bx + brx * x1, y, bz + brz * x1, bx + brx * x0, y, bz + brz * x0, c);
    }

    /** Upright box at (x, z) with heading h: top and the four sides, y0 to y1. */
    private void box(float x, float z, float h, float hw, float hl, float y0, float y1, int c) {
        float sin = (float) Math.sin(h), cos = (float) Math.cos(h);
        // rx, rz are the right vector times hw; fx2, fz the forward vector times hl.
        float rx = -cos * hw, rz = sin * hw, fx2 = sin * hl, fz = cos * hl;
        float x0 = x - rx - fx2, z0 = z - rz - fz, x1 = x + rx - fx2, z1 = z + rz - fz; // back
        float x2 = x + rx + fx2, z2 = z + rz + fz, x3 = x - rx + fx2, z3 = z - rz + fz; // front
        // Top in full colour, ends at 85 %, sides at 65 %, so the flat unlit colours still show
        // the shape; the bottom is never drawn.
        int end = shade(c, 0.85f), side = shade(c, 0.65f);
        quad(x0, y1, z0, x1, y1, z1, x2, y1, z2, x3, y1, z3, c);
        quad(x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0, end);
        quad(x3, y0, z3, x2, y0, z2, x2, y1, z2, x3, y1, z3, end);
        quad(x0, y0, z0, x3, y0, z3, x3, y1, z3, x0, y1, z0, side);
        quad(x1, y0, z1, x2, y0, z2, x2, y1, z2, x1, y1, z1, side);
    }

    private static int shade(int c, float k) {
        // Scales red, green and blue by k and keeps alpha: 0xFF808080 with 0.5 becomes 0xFF404040.
        return c & 0xFF000000 | (int) ((c >> 16 & 255) * k) << 16 | (int) ((c >> 8 & 255) * k) << 8
                | (int) ((c & 255) * k);
    }

    private void quad(float x0, float y0, float z0, float x1, float y1, float z1,
                      float x2, float y2, float z2, float x3, float y3, float z3, int c) {
        // Once MAXQ quads are written, further quads this frame are not stored, keeping vtx and
        // the index buffer in range.
        if (quads >= MAXQ) return;
        // Alpha uses an unsigned shift so 0xFF gives 1.0 instead of a negative value.
        float r = (c >> 16 & 255) / 255f, g = (c >> 8 & 255) / 255f, b = (c & 255) / 255f, a = (c >>> 24) / 255f;
        // 36 floats per quad, so quad 10 starts at float 360.
        vp = quads * BP * 4;
        vert(x0, y0, z0, r, g, b, a);
        vert(x1, y1, z1, r, g, b, a);
        vert(x2, y2, z2, r, g, b, a);
        vert(x3, y3, z3, r, g, b, a);
        quads++;
    }

    private void vert(float x, float y, float z, float r, float g, float b, float a) {
        vtx[vp++] = x;
        vtx[vp++] = y;
        vtx[vp++] = z;
        // UV stays zero for every vertex.
        vtx[vp++] = 0;
        vtx[vp++] = 0;
        vtx[vp++] = r;
        vtx[vp++] = g;
        vtx[vp++] = b;
        vtx[vp++] = a;
    }

    private void upload() {
        ByteBuffer buf = bufs[bufI];
        FloatBuffer floats = fbufs[bufI];
        // three buffers in turn, as Fx3D: the engine may still read the last two
        bufI = (bufI + 1) % bufs.length;
        ((Buffer) floats).clear();
        // Only the floats of this frame's quads are copied.
        floats.put(vtx, 0, quads * BP * 4);
        ((Buffer) buf).clear();
        ((Buffer) buf).limit(quads * BP * 4 * 4);
        vb.setBufferAt(engine, 0, buf);
        RenderableManager rm = engine.getRenderableManager();
        // Draws quads * 6 indices, so 500 quads draw 3000 and nothing is drawn when quads is 0.
        rm.setGeometryAt(rm.getInstance(ent), 0, RenderableManager.PrimitiveType.TRIANGLES, vb, ib, 0, quads * 6);
    }

    // ---- Garage previews

    /** One picture per car, posted to GameView on the main thread. */
    void requestPreviews() {
        // Built once on the main thread and cached; later calls hand GameView the same bitmaps.
        main.post(() -> {
            if (previews == null) previews = drawPreviews();
            game.setCarPreviews(previews);
        });
    }

    // The car models are missing art: each preview is one solid car-body silhouette in its colour.
    private static Bitmap[] drawPreviews() {
        // Lower body and cabin as two rounded rectangles on a 320 × 220 bitmap, filled in one
        // colour per car.
        Path body = new Path();
        body.addRoundRect(new RectF(8, 120, 312, 200), 32, 32, Path.Direction.CW);
        body.addRoundRect(new RectF(84, 70, 228, 140), 36, 36, Path.Direction.CW);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap[] shots = new Bitmap[CAR_COLOR.length];
        for (int i = 0; i < shots.length; i++) {
            shots[i] = Bitmap.createBitmap(320, 220, Bitmap.Config.ARGB_8888);
            p.setColor(CAR_COLOR[i]);
            new Canvas(shots[i]).drawPath(body, p);
        }
        return shots;
    }
}
