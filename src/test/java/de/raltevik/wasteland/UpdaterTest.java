/*
 * Tests the app's self-update: a settings check against the game server, download into
 * files/updates, hash check, a PackageInstaller session, handling of the installer's status
 * broadcasts, the periodic background job and the receiver run after the package is replaced.
 * Progress is read from Updater's static fields. phase is 3 once the download is ready, 5 while
 * the user must confirm, and 6 after a failure. Robolectric keeps statics between tests, so setUp
 * resets them before each test.
 */
package de.raltevik.wasteland;

import static de.raltevik.wasteland.TestUtil.frames;
import static de.raltevik.wasteland.TestUtil.game;
import static de.raltevik.wasteland.TestUtil.screen;
import static de.raltevik.wasteland.TestUtil.tap;
import static de.raltevik.wasteland.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Gives each test a fresh folder of offered APK files, which the game server publishes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private File offered;
    /**
     * The APK body is 300,000 bytes from Random(1). The bytes are the same every run, so the
     * download can be compared with them byte for byte.
     */
    private final byte[] apk = new byte[300_000];
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        Updater.latestCode = Updater.readyCode = Updater.phase = 0;
        Updater.latestName = Updater.readyName = Updater.status = Updater.error = "";
        Updater.progress = 0;
        MainActivity.inRun = false;
        new Random(1).nextBytes(apk);
        offered = tmp.newFolder();
        // Port 0 lets the server take any free port. TestUtil passes that port to the app.
        server = new GameServer(0, offered);
        server.start();
    }

    @After public void tearDown() {
        server.stop();
    }

    private MainActivity start(boolean canInstall) {
        // This decides whether the app may request package installs. Without it the settings offer
        // the allow button instead of installing.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(canInstall);
        MainActivity a = TestUtil.start(new Intent(Intent.ACTION_MAIN).putExtra("test", true), server);
        sessions(); // makes the PackageInstaller here: getPackageInstaller() is not thread-safe
        return a;
    }

    private void offer() throws Exception {
        // The file name carries version code 2 and name 1.1, which the checks below expect as
        // latestCode and in the status text.
        Files.write(new File(offered, "2-1.1.apk").toPath(), apk);
    }

    private int sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    private void status(int st, String msg) {
        // Sends the broadcast the installer would deliver: the status code, its message, and in
        // EXTRA_INTENT the confirmation screen the updater starts when user action is pending.
        app.sendBroadcast(new Intent(Updater.ACTION_STATUS).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, st)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        frames(0.05f); // past a pending frame's sync barrier
    }

    // taps "Nach Updates suchen" until a check ends with this status (a tap during a check is ignored)
    private static void check(GameView v, String want) {
        waitFor(() -> {
            // Returns true as soon as the wanted status is reached. Otherwise it taps the check
            // button again and keeps stepping.
            if (want.equals(Updater.status)) return true;
            tap(v, GameView.B_CHECKUPD);
            return false;
        });
    }

    @Test public void settingsCheckShowsStatus() throws Exception {
        GameView v = game(start(true));
        assertTrue(tap(v, GameView.B_SETTINGS));
        // With nothing offered the check reports up to date. After an offer it reports version
        // 1.1, and once the server is stopped it reports no network.
        check(v, "Aktuell");
        offer();
        check(v, "Update 1.1 bereit");
        assertEquals(2, Updater.latestCode);
        server.stop();
        check(v, "Kein Netz");
    }

    @Test public void updateScreenDownloadsInstallsAndRetries() throws Exception {
        offer();
        MainActivity a = start(true);
        GameView v = game(a);
        v.testMode = false;
        assertTrue(tap(v, GameView.B_SETTINGS));
        assertTrue(tap(v, GameView.B_CHECKUPD));
        // Frames are drawn while waiting so the update screen and its buttons keep being redrawn,
        // until exactly one installer session exists.
        waitFor(() -> {
            frames(v, 0.05f);
            return sessions() == 1;
        });
        // Once the session is open, the download is complete: full progress, identical bytes in
        // updates/2.apk, and phase 3.
        assertEquals(GameView.S_UPDATE, screen(v));
        assertEquals(1f, Updater.progress, 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "updates/2.apk").toPath()));
        assertEquals(3, Updater.phase);

        // Pending user action moves to phase 5 and starts the confirmation activity carried in the
        // broadcast.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals(5, Updater.phase);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(app).getNextStartedActivity().getAction());

        // A conflict moves to phase 6 and keeps the installer's message as the error.
        status(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_CONFLICT");
        assertEquals(6, Updater.phase);
        assertEquals("INSTALL_FAILED_CONFLICT", Updater.error);
        Updater.check(app); // a background check keeps the failure (and its retry button) standing
        assertEquals(6, Updater.phase);
        // Retry must open a second installer session.
        assertTrue(tap(v, GameView.B_UPDRETRY));
        waitFor(() -> {
            frames(v, 0.05f);
            return sessions() == 2;
        });
    }

    /**
     * Without install permission the allow button opens the system page for unknown sources,
     * scoped to this package.
     */
    @Test public void allowOpensSystemPage() {
        MainActivity a = start(false);
        assertTrue(tap(game(a), GameView.B_ALLOWUPD));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:de.raltevik.wasteland", i.getDataString());
    }

    private static void runJob() {
        // Creates UpdateJob as a service, starts it with null parameters and steps the looper
        // until the job reports it has finished.
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    @Test public void jobInstallsOnlyInBackgroundOutsideRun() throws Exception {
        offer();
        start(true);
        runJob();
        // With the app in the foreground the job only downloads (phase 3) and opens no session.
        assertEquals(3, Updater.phase);
        assertEquals(0, sessions());
        TestUtil.controller.pause().stop();
        // Even with the activity stopped, a running race blocks the install. Only with inRun false
        // does a session open.
        MainActivity.inRun = true;
        runJob();
        assertEquals(0, sessions());
        MainActivity.inRun = false;
        runJob();
        assertEquals(1, sessions());
        // the confirmation is notified while the app is away
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals(5, Updater.phase);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test public void updatedReceiverCleansReschedulesNotifies() throws Exception {
        File dir = new File(app.getFilesDir(), "updates");
        dir.mkdirs();
        Files.write(new File(dir, "2.apk").toPath(), apk);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // Runs the main looper so the broadcast reaches its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // After a replacement the receiver deletes the downloaded APKs, schedules the periodic
        // UpdateJob under JOB_ID and posts notification 3, whose tap opens MainActivity.
        assertEquals(0, dir.list().length);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(Updater.JOB_ID);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        android.app.Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("Roadkill aktualisiert", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void corruptDownloadIsRefused() throws Exception {
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A local HTTP server answers /update with a version entry whose sha256 does not match the
        // served file, and every other path with the APK bytes.
        bad.createContext("/", ex -> {
            byte[] b = ex.getRequestURI().getPath().equals("/update")
                    ? ("{code: 2, name: '1.1', sha256: '00', url: 'http://127.0.0.1:"
                    + bad.getAddress().getPort() + "/f'}").getBytes() : apk;
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        bad.start();
        try {
            // Cloud.base is pointed at this server so Updater.check() asks it for updates.
            Cloud.base = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
            assertFalse(Updater.check(app));
        } finally {
            bad.stop(0);
        }
        // The refused download ends in phase 6 with a checksum error, sets no ready version and
        // leaves no file in updates.
        assertEquals(6, Updater.phase);
        assertEquals("Prüfsumme falsch", Updater.error);
        assertEquals(0, Updater.readyCode);
        assertFalse(new File(app.getFilesDir(), "updates/2.apk").exists());
    }
}
