/*
 * Keeps an app installed outside Google Play up to date. check asks the game server through Cloud
 * for the newest version code; when it is higher than the installed one it downloads the file,
 * verifies its SHA-256 and marks it ready. install then streams that file into a PackageInstaller
 * session whose outcome arrives as a broadcast to the receiver that listen registers. All progress
 * lives in static volatile fields that any thread may read, and to, held and fail keep an
 * installer answer (phase 5 or 6) from being overwritten by later checks. checkAsync and
 * checkIfStale run check on a background thread, and schedule repeats it through UpdateJob.
 */
package de.raltevik.wasteland;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Self-update outside Google Play: asks the game server's "update" endpoint for the newest
 * version, downloads it into files/updates/<code>.apk, checks its SHA-256 and installs it
 * through a PackageInstaller session.
 */
final class Updater {
    static final int JOB_ID = 1;
    /**
     * The status broadcast is sent with this package set, and the receiver is registered as not
     * exported.
     */
    static final String ACTION_STATUS = "de.raltevik.wasteland.INSTALL_STATUS";
    /**
     * Six hours between scheduled checks: 21600000 ms.
     */
    private static final long PERIOD_MS = 6L * 60 * 60 * 1000;

    // phase: 0 idle, 1 checking, 2 downloading (progress 0..1), 3 ready, 5 waiting for the
    // user's confirmation, 6 failed (error)
    static volatile int latestCode, readyCode, phase;
    /**
     * User-facing texts, read by the update screen; error keeps the last failure reason.
     */
    static volatile String latestName = "", readyName = "", status = "", error = "";
    static volatile float progress;

    /**
     * 0 until the first check, which makes checkIfStale run at once.
     */
    private static volatile long lastCheck;
    private static volatile boolean held; // phase 5/6 came from the installer
    private static final AtomicBoolean running = new AtomicBoolean();
    /**
     * Serialises check, so two callers never download into the same file at the same time.
     */
    private static final Object checkLock = new Object();
    /**
     * The application context the status receiver is registered on.
     */
    private static Context listening;

    /** Blocking; call off the main thread. True when an update newer than this app is ready. */
    static boolean check(Context c) {
        synchronized (checkLock) {
            // Set at the start, so a failed check also counts for checkIfStale.
            lastCheck = System.currentTimeMillis();
            // Cloud may be uninitialised when the scheduled job runs without the game.
            if (Cloud.base.isEmpty()) Cloud.init(c);
            to(1);
            status = "Suche …";
            try {
                // the same JSON POST as every other call to the game server
                Cloud.Result res = Cloud.call(Cloud.base, "update", new JSONObject());
                // Code 0 means no response from the server.
                if (res.code == 0) return fail("Kein Netz");
                if (res.code != 200) return fail("HTTP " + res.code);
                if (res.json == null) return fail("Antwort ungültig");
                JSONObject r = res.json;
                int code = r.optInt("code");
                String name = r.optString("name");
                latestName = name;
                latestCode = code;
                // Only a strictly higher version code continues; an equal one counts as up to
                // date.
                if (code <= currentCode(c)) {
                    to(0);
                    status = "Aktuell";
                    return false;
                }
                File dir = new File(c.getFilesDir(), "updates");
                File f = new File(dir, code + ".apk");
                // getString throws JSONException when the field is missing, which ends as "Antwort
                // ungültig".
                String sha = r.getString("sha256");
                // a file from an earlier run is kept if it is complete
                if (!f.exists() || !sha.equalsIgnoreCase(sha256(f))) {
                    dir.mkdirs();
                    // The hash is computed while the file is written; on a mismatch the partial
                    // file is removed.
                    if (!download(r.getString("url"), f).equalsIgnoreCase(sha)) {
                        f.delete();
                        return fail("Prüfsumme falsch");
                    }
                }
                readyName = name;
                readyCode = code;
                progress = 1;
                to(3);
                status = "Update " + name + " bereit";
                // Removes every other file in updates, such as older downloads.
                clean(dir, f);
                return true;
            } catch (JSONException e) {
                return fail("Antwort ungültig");
            } catch (HttpError e) {
                return fail(e.getMessage());
            } catch (IOException e) {
                return fail("Kein Netz");
            }
        }
    }

    /** Runs check on its own thread; a second call while one runs does nothing. */
    static void checkAsync(Context c) {
        // Only the caller that flips the flag from false starts a thread; the flag is cleared in
        // finally, even when check throws.
        if (!running.compareAndSet(false, true)) return;
        // The application context, so the thread keeps no activity alive.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                check(app);
            } finally {
                running.set(false);
            }
        }, "update-check").start();
    }

    static void checkIfStale(Context c, long ms) {
        // With ms = 3600000 and a last check two hours ago, a new check starts.
        if (lastCheck == 0 || System.currentTimeMillis() - lastCheck >= ms) checkAsync(c);
    }

    /** Hands the ready file to a PackageInstaller session; the result arrives as ACTION_STATUS. */
    static void install(Context c) {
        Context app = c.getApplicationContext();
        // The file name comes from readyCode, which a successful check set.
        File f = new File(new File(app.getFilesDir(), "updates"), readyCode + ".apk");
        try {
            // Registered before commit so the receiver is in place when the installer answers.
            listen(app);
            PackageInstaller pi = app.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // lets the installer of record update without asking (Android 12+)
            if (Build.VERSION.SDK_INT >= 31)
                p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            // Writes the whole file into one named entry of the session; fsync flushes it before
            // the stream closes.
            int id = pi.createSession(p);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(f);
                     OutputStream out = s.openWrite("update.apk", 0, f.length())) {
                    byte[] b = new byte[65536];
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                    s.fsync(out);
                }
                Intent i = new Intent(ACTION_STATUS).setPackage(app.getPackageName());
                // The request code is the session id; the intent is mutable because the installer
                // adds its status extras to it.
                s.commit(PendingIntent.getBroadcast(app, id, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            // Any failure while staging the session is held as phase 6, so later checks keep it
            // shown.
            error = String.valueOf(e.getMessage());
            held(6);
            status = "Fehler: Installation";
        }
    }

    static boolean canInstall(Context c) {
        // Whether the user allows this app to install packages.
        return c.getPackageManager().canRequestPackageInstalls();
    }

    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // Scheduling with the same JOB_ID replaces an existing job rather than adding a second
        // one.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .build());
    }

    /** Deletes the files in dir except keep (null: all). */
    static void clean(File dir, File keep) {
        File[] fs = dir.listFiles();
        // listFiles gives null when dir does not exist.
        if (fs == null) return;
        for (File f : fs) if (!f.equals(keep)) f.delete();
    }

    static void notify(Context c, int id, String title, String text, PendingIntent pi, boolean autoCancel) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing, so this can run before every
        // notification.
        nm.createNotificationChannel(new NotificationChannel("updates", "Updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(id, new Notification.Builder(c, "updates")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(autoCancel)
                .build());
    }

    static PendingIntent launchIntent(Context c) {
        Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens MainActivity in a new task, as needed when started from a notification.
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE);
    }

    static String currentName(Context c) {
        return info(c).versionName;
    }

    static int currentCode(Context c) {
        PackageInfo p = info(c);
        // The long version code is cast to int, the same type the server's code is read as.
        return Build.VERSION.SDK_INT >= 28 ? (int) p.getLongVersionCode() : p.versionCode;
    }

    // ---- intern

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found.
            throw new IllegalStateException(e);
        }
    }

    // The installer's answer (5 waiting, 6 failed) stands through later checks, so the update
    // screen keeps its retry button; the retry sets phase 1 and frees it.
    private static void to(int p) {
        // While held with phase 5 or 6 every move is ignored; held(1) from a retry ends it.
        if (held && (phase == 5 || phase == 6)) return;
        held = false;
        phase = p;
    }

    private static void held(int p) {
        held = true;
        phase = p;
    }

    private static boolean fail(String why) {
        // While held, the installer's error message is kept.
        if (!held) error = why;
        to(6);
        // "Kein Netz" is shown as it is; every other reason gets the "Fehler: " prefix.
        status = why.equals("Kein Netz") ? why : "Fehler: " + why;
        return false;
    }

    private static final class HttpError extends IOException {
        HttpError(int code) { super("HTTP " + code); }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect, 20 s without data before the read fails.
        h.setConnectTimeout(10000);
        h.setReadTimeout(20000);
        return h;
    }

    /** Downloads url into f with progress (phase 2); returns the SHA-256 of what arrived. */
    private static String download(String url, File f) throws IOException {
        to(2);
        progress = 0;
        status = "Lädt …";
        HttpURLConnection h = open(url);
        try {
            if (h.getResponseCode() != 200) throw new HttpError(h.getResponseCode());
            // len is -1 when the server gives no length; progress then stays 0 until check sets it
            // to 1.
            long len = h.getContentLengthLong(), got = 0;
            MessageDigest md = sha();
            try (InputStream in = h.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                byte[] b = new byte[65536];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    md.update(b, 0, n);
                    got += n;
                    if (len > 0) {
                        // For example 3 MB of 12 MB gives 0.25 and "Lädt … 25 %".
                        progress = Math.min(1f, (float) got / len);
                        status = "Lädt … " + Math.round(progress * 100) + " %";
                    }
                }
            }
            return hex(md.digest());
        } finally {
            h.disconnect();
        }
    }

    private static String sha256(File f) throws IOException {
        MessageDigest md = sha();
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
        }
        return hex(md.digest());
    }

    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte; check compares with equalsIgnoreCase, so the server's
        // case does not matter.
        for (byte x : d) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    // the installer's answer to a commit
    private static synchronized void listen(Context app) {
        // One receiver per application context, however often install runs.
        if (listening == app) return;
        listening = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {
                // A missing status counts as success, which changes nothing.
                int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    // Held, so later checks keep showing the confirmation state.
                    held(5);
                    status = "Bitte bestätigen";
                    if (confirm == null) return;
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // In the foreground the confirmation screen opens at once; otherwise a
                    // notification with id 2 opens it when tapped.
                    if (MainActivity.foreground) {
                        ctx.startActivity(confirm);
                    } else {
                        Updater.notify(ctx, 2, "Update " + readyName + " bereit",
                                "Tippen, um die Installation zu bestätigen.",
                                PendingIntent.getActivity(ctx, 2, confirm,
                                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), true);
                    }
                } else if (st != PackageInstaller.STATUS_SUCCESS) {
                    String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    // Falls back to the numeric status when the installer gives no message.
                    error = msg != null ? msg : "Status " + st;
                    held(6);
                    status = "Fehler: Installation";
                }
            }
        }, new IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
    }

    private Updater() {}
}
