/*
 * Robolectric tests that start MainActivity through TestUtil and drive its GameView with taps,
 * back presses, lifecycle calls and launch extras, then check screens, saved settings, dialogs and
 * the demo world. Each test gets its view from TestUtil.start and game, and reads state through
 * screen, world, save, or a reflective field read with TestUtil.get. GameView.simSpeed is static,
 * so reset puts it back to 1 after every test; without that, a speed set by one test would carry
 * into the next.
 */
package de.raltevik.wasteland;

import static de.raltevik.wasteland.TestUtil.frames;
import static de.raltevik.wasteland.TestUtil.game;
import static de.raltevik.wasteland.TestUtil.screen;
import static de.raltevik.wasteland.TestUtil.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowInsets;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After public void reset() {
        GameView.simSpeed = 1;
    }

    /**
     * Checks the cold start: menu screen, foreground flag, a notification permission request, and
     * a demo world that already drives. System-bar insets of 80 top and 120 bottom must reach the
     * Ui unchanged.
     */
    @Test public void startsToMenuWithDemoDriveAndInsets() {
        MainActivity a = TestUtil.start();
        GameView v = game(a);
        assertEquals(GameView.S_MENU, screen(v));
        assertTrue(MainActivity.foreground);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(v.world().demo);
        float pos = v.world().pos;
        // One frame must move the demo car forward, because pos is compared with the value read
        // before it.
        frames(1);
        assertTrue(v.world().pos > pos);
        v.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 80, 0, 120)).build());
        // ui is a private field read by reflection, and the delta 0 means both insets must arrive
        // exactly.
        Ui ui = TestUtil.get(v, "ui");
        assertEquals(80, ui.insetTop, 0);
        assertEquals(120, ui.insetBottom, 0);
    }

    /**
     * During a run, back toggles between game and pause and never finishes the activity. The pause
     * and resume buttons do the same. Pausing the activity forces the pause screen, clears
     * foreground and removes the view as sensor listener.
     */
    @Test public void pauseAndBackDuringRun() {
        MainActivity a = TestUtil.start();
        GameView v = game(a);
        assertTrue(tap(v, GameView.B_PLAY));
        assertEquals(GameView.S_GAME, screen(v));
        assertTrue(MainActivity.inRun);
        TestUtil.back(a);
        assertEquals(GameView.S_PAUSE, screen(v));
        TestUtil.back(a);
        assertEquals(GameView.S_GAME, screen(v));
        assertFalse(a.isFinishing());
        frames(v, 0.2f);
        assertTrue(tap(v, GameView.B_PAUSE));
        assertEquals(GameView.S_PAUSE, screen(v));
        assertTrue(tap(v, GameView.B_RESUME));
        assertEquals(GameView.S_GAME, screen(v));
        // TestUtil.controller drives the activity from the last start, so pause() runs its
        // onPause.
        TestUtil.controller.pause();
        assertEquals(GameView.S_PAUSE, screen(v));
        assertFalse(MainActivity.foreground);
        // The view itself is the sensor listener, so after onPause the SensorManager shadow must
        // hold no listener equal to v.
        assertFalse(shadowOf(a.getSystemService(SensorManager.class)).hasListener(v));
    }

    /**
     * On the menu, back has nothing left to close, so the activity finishes.
     */
    @Test public void backOnMenuClosesApp() {
        MainActivity a = TestUtil.start();
        TestUtil.back(a);
        assertTrue(a.isFinishing());
    }

    /**
     * An accelerometer is added to the shadow SensorManager before start, so that tilt steering
     * and calibration can be tested. Every setting changed here must be read back by a fresh
     * activity after pause, stop and destroy.
     */
    @Test public void settingsKeptAcrossRestart() {
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(acc);
        MainActivity a = TestUtil.start();
        GameView v = game(a);
        Save s = v.save();
        assertTrue(tap(v, GameView.B_SETTINGS));
        assertEquals(GameView.S_SETTINGS, screen(v));
        // B_TILT0 + 1 chooses touch steering, which turns tilt off and makes the calibrate button
        // refuse taps. B_TILT0 chooses tilt again.
        assertTrue(tap(v, GameView.B_TILT0 + 1));
        assertFalse(s.tilt);
        assertFalse("calibrate is off in touch mode", tap(v, GameView.B_CALIB));
        assertTrue(tap(v, GameView.B_TILT0));
        assertTrue(s.tilt);
        // the accelerometer reaches GameView through the listener registered in onResume
        shadowOf(a.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(acc, new float[] {2.5f, 0, 9.5f}).build());
        // Calibrating stores the x value of the last accelerometer event, 2.5 from the event
        // above, as s.calib.
        assertTrue(tap(v, GameView.B_CALIB));
        assertEquals(2.5f, s.calib, 0);
        assertTrue(tap(v, GameView.B_SOUND));
        assertTrue(tap(v, GameView.B_HAPTICS));
        // Switching back to touch after calibrating checks that calib outlives a mode change:
        // after the restart, tilt is false and calib is still 2.5.
        assertTrue(tap(v, GameView.B_TILT0 + 1));
        TestUtil.controller.pause().stop().destroy();

        // The new start builds a different Save object, so the values checked below cannot come
        // from the old instance.
        Save r = game(TestUtil.start()).save();
        assertNotSame(s, r);
        assertFalse(r.tilt);
        assertEquals(2.5f, r.calib, 0);
        assertFalse(r.sound);
        assertFalse(r.haptics);
    }

    @Test public void hapticsOnlyWhileOn() {
        GameView v = game(TestUtil.start());
        assertTrue(tap(v, GameView.B_SETTINGS));
        // Each reset clears the recorded vibration, so getPattern shows only what the following
        // tap did.
        ShadowVibrator.reset();
        assertTrue(tap(v, GameView.B_HAPTICS));       // the tap still vibrates, then it is off
        assertArrayEquals(new long[] {0, 12}, vibrator().getPattern());
        ShadowVibrator.reset();
        assertTrue(tap(v, GameView.B_SOUND));
        assertFalse(vibrator().isVibrating());
        assertTrue(tap(v, GameView.B_HAPTICS));       // on again: the crash pattern confirms it
        assertArrayEquals(new long[] {0, 70, 40, 90}, vibrator().getPattern());
    }

    /**
     * Shadow of the application's Vibrator service, whose last pattern and state the haptics test
     * reads.
     */
    private static ShadowVibrator vibrator() {
        return shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.os.Vibrator.class));
    }

    /**
     * The name chip opens a dialog. A two-letter name is refused with a new dialog that keeps the
     * typed text and states the 3–16 rule. A valid name then sets nameAsked.
     */
    @Test public void nameDialogFromMenuChip() {
        GameView v = game(TestUtil.start());
        assertTrue(tap(v, GameView.B_NAME));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        type(d, "ab");                                  // too short: asked again with the rule
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(d, again);
        assertTrue(shadowOf(again).getMessage().toString().contains("3–16"));
        assertEquals("ab", ((EditText) shadowOf(again).getView()).getText().toString());
        type(again, "Max Power");
        assertTrue(v.save().nameAsked);
    }

    /**
     * Types a name into the dialog's EditText and presses its positive button. TestUtil.step
     * follows the click so that work the click starts has run before the caller checks.
     */
    private static void type(AlertDialog d, String name) {
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.step();
    }

    /**
     * linkTicket is private, so reflection sets it to stand for a pending link before askLink
     * shows the dialog. Accepting clears the ticket and sets linking. Cancelling also clears the
     * ticket but leaves linking false.
     */
    @Test public void linkDialogAdoptsKeepsOrCancels() throws Exception {
        MainActivity a = TestUtil.start();
        Store st = game(a).store();
        java.lang.reflect.Field ticket = Store.class.getDeclaredField("linkTicket");
        ticket.setAccessible(true);
        ticket.set(st, "t1");
        a.askLink("Max", new JSONObject().put("stage", 7).put("coins", 1234));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        // The message must carry the name, the stage as Etappe 7 and the coin count 1234. msg is
        // passed as the failure text so that a mismatch prints it.
        assertTrue(msg, msg.contains("Max") && msg.contains("Etappe 7") && msg.contains("1234"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.step();
        assertEquals(null, ticket.get(st));
        assertTrue("choose(true) sends the pick", st.linking);

        ticket.set(st, "t2");
        a.askLink("Max", null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestUtil.step();
        assertEquals(null, ticket.get(st));
        assertFalse(st.linking);
    }

    /**
     * Launch extras set up screens and runs. screen alone opens that screen without testMode.
     * test, sim, upg, car and stage together give testMode, simSpeed 3, upgrade slot 2 at level 2,
     * car 3 and a game at stage 2.
     */
    @Test public void launchExtrasDriveScreenshotHooks() {
        GameView v = game(TestUtil.start(new Intent().putExtra("screen", GameView.S_SETTINGS)));
        assertEquals(GameView.S_SETTINGS, screen(v));
        assertFalse(v.testMode);

        v = game(TestUtil.start(new Intent().putExtra("test", true).putExtra("sim", 3)
                .putExtra("upg", 2).putExtra("car", 3).putExtra("stage", 2)));
        assertTrue(v.testMode);
        // This static speed is what reset undoes after the test.
        assertEquals(3, GameView.simSpeed);
        assertEquals(2, v.save().upg[2]);
        assertEquals(3, v.save().car);
        assertEquals(GameView.S_GAME, screen(v));
        assertEquals(2, v.world().stage);

        // These extras start a run that is not the demo, with vulnerable set, gun level 2 and tune
        // 4 applied as the car's motor level.
        v = game(TestUtil.start(new Intent().putExtra("car", 1).putExtra("stage", 1).putExtra("gun", 2)
                .putExtra("vulnerable", true).putExtra("alive", true).putExtra("tune", 4)));
        assertFalse(v.world().demo);
        assertTrue(v.world().vulnerable);
        assertEquals(2, v.world().tGun);
        assertEquals(4, v.world().tMotor);                // the motor level of the run's car

        // car alone, with no stage, lands on S_SHOT and keeps the demo world, unlike the intents
        // above that also named a stage.
        v = game(TestUtil.start(new Intent().putExtra("car", 1)));
        assertEquals(GameView.S_SHOT, screen(v));
        assertTrue(v.world().demo);
    }
}
