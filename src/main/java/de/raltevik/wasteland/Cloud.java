package de.raltevik.wasteland;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks JSON over HTTP to the game server: registration, journal upload with the server's totals
 * in return, and the plain calls of Store and Leaderboard. Network work runs on a background
 * thread, results arrive on the main looper.
 */
final class Cloud {
    /** Base URL of the game server, ending in "/"; empty = no server. */
    static volatile String base = "";

    interface Host {
        Save save();
        boolean canApply();
        void looksChanged();
    }

    static final class Result {
        int code;          // HTTP status, 0 = no network / no server
        JSONObject json;   // null when the body is not JSON
    }

    interface Callback {
        void done(Result r);
    }

    // One sync at a time per save; a request during one runs once more afterwards.
    private static Save syncing;
    private static boolean again;

    /** Reads the server's base URL from the manifest meta-data. */
    static void init(Context c) {
        try {
            ApplicationInfo ai = c.getPackageManager()
                    .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) base = ai.metaData.getString("de.raltevik.wasteland.SERVER", "");
        } catch (PackageManager.NameNotFoundException e) {
            base = "";
        }
    }

    /** Registers the device if needed, uploads the journal and applies the totals sent back. */
    static void sync(Save save, Object lock, Host host) {
        synchronized (lock) {
            // What is in the journal now counts as in flight: Save.log no longer replaces it.
            int n = save.journal.length();
            if (n > 0) save.sending = Math.max(save.sending, save.journal.optJSONObject(n - 1).optLong("s"));
        }
        synchronized (Cloud.class) {
            if (syncing == save) { again = true; return; }
            syncing = save;
            again = false;
        }
        String token, id, name;
        synchronized (lock) { token = save.token; id = save.playerId; name = save.playerName; }
        if (!token.isEmpty()) { upload(save, lock, host); return; }
        JSONObject body = new JSONObject();
        try { body.put("id", id).put("name", name); } catch (JSONException ignored) {}
        callAsync("register", body, r -> {
            String tok = r.code == 200 && r.json != null ? r.json.optString("token") : "";
            if (tok.isEmpty()) { finish(save, lock, host); return; }
            synchronized (lock) {
                if (save.token.isEmpty() && id.equals(save.playerId)) { save.token = tok; save.store(); }
            }
            upload(save, lock, host);
        });
    }

    private static void upload(Save save, Object lock, Host host) {
        JSONObject body = new JSONObject();
        final boolean legacy;
        try {
            synchronized (lock) {
                legacy = save.legacy;
                JSONArray j = new JSONArray(save.journal.toString());
                body.put("id", save.playerId).put("token", save.token).put("name", save.playerName)
                        .put("journal", j);
                // A save from before the journal sends its state once in place of its history.
                if (legacy) body.put("legacy", save.legacyJson());
                if (j.length() > 0) save.sending = Math.max(save.sending, j.getJSONObject(j.length() - 1).getLong("s"));
            }
        } catch (JSONException e) { finish(save, lock, host); return; }
        callAsync("sync", body, r -> {
            JSONObject state = r.json == null ? null : r.json.optJSONObject("state");
            if (r.code == 200 && state != null && r.json.has("ack")) {
                boolean changed = false;
                synchronized (lock) {
                    save.ack(r.json.optLong("ack"));
                    if (legacy) save.legacy = false;
                    // Totals only while no run is on and nothing newer waits in the journal.
                    if (host.canApply() && save.journal.length() == 0) {
                        try { changed = save.applyServer(state); } catch (JSONException ignored) {}
                    }
                    save.store();
                }
                if (changed) host.looksChanged();
            }
            finish(save, lock, host);
        });
    }

    private static void finish(Save save, Object lock, Host host) {
        boolean more;
        synchronized (Cloud.class) {
            if (syncing != save) return;
            syncing = null;
            more = again;
            again = false;
        }
        if (more) sync(save, lock, host);
    }

    /** POST body to base + endpoint off the main thread; cb runs on the main looper. */
    static void callAsync(String endpoint, JSONObject body, Callback cb) {
        final String b = base;
        Thread t = new Thread(() -> {
            Result r = call(b, endpoint, body);
            new Handler(Looper.getMainLooper()).post(() -> cb.done(r));
        }, "cloud-" + endpoint);
        t.setDaemon(true);
        t.start();
    }

    /** Blocking POST of body to b + endpoint; callers off the main thread. */
    static Result call(String b, String endpoint, JSONObject body) {
        Result r = new Result();
        if (b == null || b.isEmpty()) return r;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(b + endpoint).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) {
                byte[] chunk = new byte[4096];
                for (int n; (n = i.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            r.code = code;
            try { r.json = new JSONObject(buf.toString("UTF-8")); } catch (JSONException e) { r.json = null; }
        } catch (Exception e) {
            r.code = 0;
            r.json = null;
        } finally {
            if (c != null) c.disconnect();
        }
        return r;
    }

    // ---- journal entries; the server replays them with Data and Missions

    /** A run, interim or final; a repeat for the same id carries running totals of that run. */
    static JSONObject run(long runId, World w, boolean finished, int stars, float sec, int[] pwUsed,
                          int revives, boolean ended) {
        JSONObject e = new JSONObject();
        try {
            JSONArray pw = new JSONArray(), m = new JSONArray();
            for (int i = 0; i < 3; i++) pw.put(pwUsed[i]);
            // the run's figure of every mission type, for the mission slots done in it
            for (int t = 0; t < Missions.TYPES; t++) m.put(Missions.value(w, t));
            e.put("t", "run").put("id", Long.toString(runId)).put("stage", w.stage)
                    .put("finished", finished).put("stars", stars).put("sec", sec)
                    .put("miles", w.pos / World.MILE).put("kills", w.kills).put("coins", w.runCoins)
                    .put("pw", pw).put("revives", revives).put("ended", ended).put("m", m);
        } catch (JSONException ignored) {}
        return e;
    }

    /** kind "car", "upg" or "pw" with its index. */
    static JSONObject buy(String kind, int index) {
        JSONObject e = new JSONObject();
        try { e.put("t", "buy").put("kind", kind).put("i", index); } catch (JSONException ignored) {}
        return e;
    }

    static JSONObject tune(int car, int slot) {
        JSONObject e = new JSONObject();
        try { e.put("t", "tune").put("car", car).put("slot", slot); } catch (JSONException ignored) {}
        return e;
    }

    /** Crate pick after a claimed mission; newType is the slot's next mission. */
    static JSONObject crate(int slot, int pick, int newType) {
        JSONObject e = new JSONObject();
        try { e.put("t", "crate").put("slot", slot).put("pick", pick).put("type", newType); }
        catch (JSONException ignored) {}
        return e;
    }

    private Cloud() {}
}
