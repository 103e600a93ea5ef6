/*
 * Tests the 3D scene under Robolectric: the projector turns world points into screen pixels, a
 * frame hands effects, light and car quads to Filament, and the garage gets a preview bitmap for
 * every car. Each test starts MainActivity through TestUtil, takes the scene from its private
 * field, and moves the main looper with frames() so the frame loop runs.
 */
package de.raltevik.wasteland;

import static de.raltevik.wasteland.TestUtil.frames;
import static de.raltevik.wasteland.TestUtil.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.filament.RenderableManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    @Test public void projectorCentresTheRoadAndRefusesBehind() {
        MainActivity a = TestUtil.start();
        World w = game(a).world();
        Scene3D s = TestUtil.get(a, "scene");
        float[] out = new float[3];
        // the first 40 segments are straight
        assertTrue(s.projector.project(w, 0, w.pos + World.PLAYER_Z + 3000, 0, out));
        assertEquals(TestUtil.W / 2f, out[0], 0.5f);
        assertTrue(out[1] > TestUtil.H / 2f && out[2] > 0);
        // A point 300 units behind the current position is behind the viewer, so project() must
        // return false.
        assertFalse(s.projector.project(w, 0, w.pos - 300, 0, out));
    }

    @Test public void frameFeedsEffectsAndShapesToFilament() {
        MainActivity a = TestUtil.start();
        GameView v = game(a);
        Scene3D s = TestUtil.get(a, "scene");
        frames(0.1f);
        int before = s.fx.count();
        // Game state is changed while holding v.lock, the same lock used around the bolt below.
        synchronized (v.lock) {
            v.explosion(0.3f, v.world().pos + 4000);
        }
        frames(0.05f);
        // One explosion must add more than 50 effect particles within a few frames.
        assertTrue(s.fx.count() > before + 50);
        assertEquals(3, s.scene.getEntityCount()); // shapes, light and effects
        synchronized (v.lock) {
            v.bolt(0, v.world().pos + 3000);
        }
        frames(0.05f); // the bolt lights the scene
        assertTrue(s.engine.getLightManager().getIntensity(s.engine.getLightManager().getInstance(s.light)) > 0);
        // the uploaded quads hold the car in its colour, the index count covers them all
        RenderableManager rm = s.engine.getRenderableManager();
        FloatBuffer f = ((ByteBuffer) s.vb.lastBuffer()).asFloatBuffer();
        // Each quad uses 6 indices and 4 vertices of 9 floats each, so for example 120 indices
        // mean 20 quads, 80 vertices and 720 floats in the last uploaded buffer.
        assertEquals(rm.indexCount(s.ent) / 6 * 4 * 9, f.remaining());
        int c = Scene3D.CAR_COLOR[v.world().car];
        boolean car = false;
        // Within each 9-float vertex the colour sits at offsets 5 to 7. It is compared with
        // CAR_COLOR's packed red, green and blue bytes scaled to 0..1, so a byte of 255 must
        // appear as 1.0.
        for (int i = 5; i < f.remaining(); i += 9)
            car |= f.get(i) == (c >> 16 & 255) / 255f && f.get(i + 1) == (c >> 8 & 255) / 255f
                    && f.get(i + 2) == (c & 255) / 255f;
        assertTrue(car);
        // the overlay knows where the car is
        Renderer r = TestUtil.get(v, "renderer");
        float[] out = new float[3];
        // Projecting the player's own position gives the car's screen point, and the overlay's
        // carX and carY must agree within one pixel.
        s.projector.project(v.world(), v.world().px, v.world().pos + World.PLAYER_Z, 0, out);
        assertEquals(out[0], r.carX, 1f);
        assertEquals(out[1], r.carY, 1f);
    }

    @Test public void garageGetsAPreviewPerCar() {
        MainActivity a = TestUtil.start();
        Bitmap[] shots = TestUtil.get(game(a), "carPreview");
        // The slots are cleared first, so a non-null entry proves that requestPreviews() filled
        // it.
        Arrays.fill(shots, null);
        ((Scene3D) TestUtil.get(a, "scene")).requestPreviews();
        frames(0.05f); // past the next frame: a view traversal may hold plain posts till then
        for (Bitmap b : shots) assertNotNull(b);
    }
}
