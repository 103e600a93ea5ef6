// Stand-in for the game server (not part of this build): a small HTTP server on 127.0.0.1 with the
// accounts in memory. It answers what Cloud, Store, Leaderboard and Updater send and replays each
// journal entry with the game's own rules (Data, Missions, Save), so its totals equal the device's.
// Start: mvn -q compile exec:java@server [-Dexec.args="8787 updatesDir flags"]
package de.raltevik.wasteland;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    private static final Pattern APK = Pattern.compile("(\\d+)-(.+)\\.apk");

    /** An account: its totals live in a Save, changed by the same rules as on the device. */
    private static final class Account {
        final Save s = new Save(new NoPrefs());
        final Map<String, int[]> runs = new HashMap<>();   // run id -> coins, pw0-2, revives, won
        boolean migrated;                                   // legacy snapshot taken
    }

    /** Context whose preferences keep nothing, so a new Save starts from the game's defaults. */
    private static final class NoPrefs extends ContextWrapper {
        NoPrefs() { super(null); }

        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            // Unlike Android's SharedPreferences, which give back what was put and committed, this
            // proxy stores nothing. Each get... call returns the default value passed in as its
            // second argument. contains answers false, commit reports true and apply does nothing.
            // edit and every put... return the proxy itself, so one object serves as both
            // preferences and editor. As a result, every Save built on it reads only the game's
            // defaults.
            return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                    new Class<?>[] {SharedPreferences.class, SharedPreferences.Editor.class}, (p, m, a) -> {
                        String n = m.getName();
                        if (n.equals("contains") || n.equals("commit")) return n.equals("commit");
                        if (n.startsWith("get")) return a[1];   // the default
                        return n.equals("apply") ? null : p;    // edit() and put...()
                    });
        }
    }

    private int port;
    private final File updates;
    private HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> playLinks = new HashMap<>();   // Play Games player -> account id
    private final Map<String, String[]> tickets = new HashMap<>();   // ticket -> account id, player, other id
    private final Set<String> purchases = new HashSet<>();
    private final Set<String> flags = new HashSet<>();               // each new account gets them
    private int httpCode = 200;

    public GameServer(int port, File updatesDir) {
        this(port, updatesDir, "");
    }

    /** flags: comma list of the flags (Save.flags, e.g. Store.PREVIEW) that each account gets. */
    public GameServer(int port, File updatesDir, String flags) {
        this.port = port;
        this.updates = updatesDir;
        for (String f : flags.split(",")) if (!f.isEmpty()) this.flags.add(f);
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public int port() {
        return port;
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                args.length > 1 ? new File(args[1]) : null, args.length > 2 ? args[2] : "");
        s.start();
        System.out.println("Game server stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) { file(ex, path.substring(7)); return; }
            JSONObject b, out;
            int code;
            try {
                b = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                reply(ex, 400, err("bad json"));
                return;
            }
            synchronized (this) {
                httpCode = 200;
                switch (path) {
                    case "/register": out = register(b); break;
                    case "/sync": out = sync(b); break;
                    case "/purchase": out = purchase(b); break;
                    case "/link": out = link(b); break;
                    case "/name": out = name(b); break;
                    case "/leaderboard": out = leaderboard(b); break;
                    case "/update": out = update(); break;
                    default: out = status(404, err("unknown"));
                }
                code = httpCode;
            }
            reply(ex, code, out);
        } catch (JSONException | RuntimeException e) {
            reply(ex, 500, new JSONObject());
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static JSONObject err(String why) throws JSONException {
        return new JSONObject().put("error", why).put("retry", false);
    }

    /** An answer with another HTTP status than 200. */
    private JSONObject status(int code, JSONObject o) {
        httpCode = code;
        return o;
    }

    private Account auth(JSONObject b) {
        Account a = accounts.get(b.optString("id"));
        return a != null && !a.s.token.isEmpty() && a.s.token.equals(b.optString("token")) ? a : null;
    }

    /** Totals in the keys Save.applyServer reads. */
    private static JSONObject state(Account a) throws JSONException {
        JSONArray pr = new JSONArray();
        for (String p : a.s.premium) pr.put(p);
        return a.s.legacyJson().put("premium", pr).put("flags", new JSONArray(a.s.flags))
                .put("playName", a.s.playName);
    }

    /** Takes the driver name when it is valid and no other account has it. */
    private boolean setName(Account a, String name) {
        for (Account o : accounts.values())
            if (o != a && o.s.playerName.equalsIgnoreCase(name)) return false;
        a.s.playerName = name;
        return true;
    }

    // ---- endpoints

    /** {id, name} -> {token}; a known id gets its token again. */
    private JSONObject register(JSONObject b) throws JSONException {
        String id = b.optString("id");
        if (id.isEmpty()) return status(400, err("no id"));
        Account a = accounts.get(id);
        if (a == null) {
            a = new Account();
            a.s.playerId = id;
            a.s.token = UUID.randomUUID().toString();
            a.s.jseq = 0;                       // last journal seq applied
            a.s.journal = new JSONArray();
            a.s.playerName = "";
            a.s.flags.addAll(flags);
            accounts.put(id, a);
            String name = b.optString("name");
            if (Leaderboard.NAME.matcher(name).matches()) setName(a, name);
        }
        return new JSONObject().put("token", a.s.token);
    }

    /** {id, token, name, journal, legacy?} -> {ack, state}. */
    private JSONObject sync(JSONObject b) throws JSONException {
        Account a = auth(b);
        if (a == null) return status(401, err("unknown account"));
        // A save from before the journal sends its state once; that state already holds what the
        // entries sent with it did, so those only note their runs.
        JSONObject legacy = b.optJSONObject("legacy");
        boolean snap = legacy != null && !a.migrated;
        if (snap) {
            Set<String> premium = new HashSet<>(a.s.premium);
            a.s.applyServer(legacy);
            a.s.premium.addAll(premium);   // the snapshot has none
        }
        a.migrated = true;
        String name = b.optString("name");
        if (!name.equals(a.s.playerName) && Leaderboard.NAME.matcher(name).matches()) setName(a, name);
        JSONArray j = b.optJSONArray("journal");
        for (int i = 0; j != null && i < j.length(); i++) {
            JSONObject e = j.optJSONObject(i);
            if (e == null || e.optLong("s") <= a.s.jseq) continue;   // applied before
            a.s.jseq = e.optLong("s");
            try {
                if (!snap) apply(a, e);
                else if ("run".equals(e.optString("t"))) run(a, e, false);
            } catch (JSONException | RuntimeException ignored) {}
        }
        return new JSONObject().put("ack", a.s.jseq).put("state", state(a));
    }

    /** One journal entry by the rules the device used. */
    private static void apply(Account a, JSONObject e) throws JSONException {
        Save s = a.s;
        switch (e.getString("t")) {
            case "init": {
                JSONArray m = e.getJSONArray("m");
                for (int i = 0; i < 3; i++) mission(s, i, m.getInt(i));
                break;
            }
            case "buy": {
                int i = e.getInt("i");
                switch (e.getString("kind")) {
                    case "car":
                        if (!s.owns(i) && s.coins >= Data.CAR_PRICE[i]) {
                            s.coins -= Data.CAR_PRICE[i];
                            s.ownedMask |= 1 << i;
                        }
                        break;
                    case "upg": {
                        int pr = Data.upgPrice(i, s.upg[i]);
                        if (s.upg[i] < Data.upgMax(i) && s.coins >= pr) { s.coins -= pr; s.upg[i]++; }
                        break;
                    }
                    case "pw":
                        if (s.coins >= Data.PW_PRICE[i]) { s.coins -= Data.PW_PRICE[i]; s.pw[i]++; }
                        break;
                }
                break;
            }
            case "tune": {
                int c = e.getInt("car"), k = e.getInt("slot"), lv = s.tune[c][k], pr = Data.tunePrice(c, k, lv);
                if (lv < 5 && s.coins >= pr) { s.coins -= pr; s.tune[c][k]++; }
                break;
            }
            case "crate": {
                int slot = e.getInt("slot");
                int reward = Missions.rollCrate(Missions.seedOf(s.playerId), s.mTier, slot, e.getInt("pick"));
                Missions.applyCrate(s, reward);
                s.mTier++;
                mission(s, slot, e.getInt("type"));
                break;
            }
            case "run": run(a, e, true); break;
        }
    }

    private static void mission(Save s, int slot, int type) {
        s.mType[slot] = type;
        s.mTarget[slot] = Missions.target(type, s.mTier);
        s.mDone[slot] = false;
    }

    /** A run entry holds the run's running totals; only what is new since its last entry counts. */
    private static void run(Account a, JSONObject e, boolean credit) throws JSONException {
        Save s = a.s;
        int[] c = a.runs.computeIfAbsent(e.getString("id"), k -> new int[6]), was = c.clone();
        JSONArray pw = e.getJSONArray("pw"), m = e.getJSONArray("m");
        boolean ended = e.getBoolean("ended"), won = ended && e.getBoolean("finished");
        c[0] = e.getInt("coins");
        for (int i = 0; i < 3; i++) c[1 + i] = pw.getInt(i);
        c[4] = e.getInt("revives");
        if (won) c[5] = 1;
        if (!credit) return;
        // run coins went to the save as they came (World); a revive costs 500 (GameView)
        s.coins += c[0] - was[0] - 500 * (c[4] - was[4]);
        for (int i = 0; i < 3; i++) s.pw[i] -= c[1 + i] - was[1 + i];
        // GameView.checkMissions: a slot is done once the run's figure reaches its target
        for (int i = 0; i < 3; i++)
            if (!s.mDone[i] && s.mType[i] >= 0 && m.getInt(s.mType[i]) >= s.mTarget[i]) s.mDone[i] = true;
        if (!ended) return;
        // GameView.toOver / toWin
        s.bestKills = Math.max(s.bestKills, e.getInt("kills"));
        if (!won) s.bestMiles = Math.max(s.bestMiles, (float) e.getDouble("miles"));
        if (!won || was[5] != 0) return;
        int stage = e.getInt("stage"), stars = e.getInt("stars");
        s.coins += Data.winBonus(stage, stars);
        int si = stage - 1;
        if (si >= 0 && si < s.stars.length && s.stars[si] < stars) s.stars[si] = (byte) stars;
        if (stage == s.stage) s.stage++;
    }

    /** {id, token, product, purchaseToken}: the billing token is taken as verified. */
    private JSONObject purchase(JSONObject b) throws JSONException {
        Account a = auth(b);
        if (a == null) return status(401, err("unknown account"));
        if (a.s.playName.isEmpty()) return status(403, new JSONObject().put("link", true));
        int i = Data.shopIndex(b.optString("product"));
        if (i < 0) return status(400, err("unknown product"));
        String token = b.optString("purchaseToken");
        if (token.isEmpty()) return status(400, err("no purchase token"));
        if (purchases.add(token)) {
            if (Data.SHOP_ONCE[i]) a.s.premium.add(Data.SHOP_ID[i]);
            else a.s.coins += Data.SHOP_COINS[i];
        }
        return new JSONObject().put("ok", true);
    }

    /** {id, token, code} or {id, token, ticket, choice}: the Play Games link. */
    private JSONObject link(JSONObject b) throws JSONException {
        Account a = auth(b);
        if (a == null) return status(401, err("unknown account"));
        String player;
        if (b.has("ticket")) {
            String[] t = tickets.remove(b.optString("ticket"));
            if (t == null || !t[0].equals(a.s.playerId)) return status(400, err("unknown ticket"));
            player = t[1];
            Account other = accounts.get(t[2]);
            if ("adopt".equals(b.optString("choice")) && other != null)
                return new JSONObject().put("status", "adopted").put("id", other.s.playerId)
                        .put("token", other.s.token).put("seq", other.s.jseq)
                        .put("player", other.s.playerName).put("name", player);
            if (other != null) other.s.playName = "";   // keep: the link moves to this account
        } else {
            String code = b.optString("code");
            if (!code.startsWith("play:") || code.length() == 5) return status(400, err("bad code"));
            player = code.substring(5);
            Account other = accounts.get(playLinks.get(player));
            if (other != null && other != a) {
                String ticket = UUID.randomUUID().toString();
                tickets.put(ticket, new String[] {a.s.playerId, player, other.s.playerId});
                return new JSONObject().put("status", "other").put("ticket", ticket)
                        .put("name", other.s.playerName.isEmpty() ? player : other.s.playerName)
                        .put("other", state(other));
            }
        }
        if (!a.s.playName.isEmpty()) playLinks.remove(a.s.playName);
        playLinks.put(player, a.s.playerId);
        a.s.playName = player;
        return new JSONObject().put("status", "linked").put("name", player);
    }

    /** {id, token, name, key} -> {result: 0 saved, 1 taken}. */
    private JSONObject name(JSONObject b) throws JSONException {
        if (!Secrets.LB_KEY.equals(b.optString("key"))) return status(403, err("bad key"));
        Account a = auth(b);
        if (a == null) return status(401, err("unknown account"));
        String name = b.optString("name");
        if (!Leaderboard.NAME.matcher(name).matches()) return status(400, err("bad name"));
        return new JSONObject().put("result", setName(a, name) ? 0 : 1);
    }

    /**
     * {id, mode, key} -> {top: [{rank, name, score, me}], myRank, players}, named players only.
     * stage: (highest stage won = Save.stage - 1) * 1000 + all stars; endless: best miles * 100.
     */
    private JSONObject leaderboard(JSONObject b) throws JSONException {
        if (!Secrets.LB_KEY.equals(b.optString("key"))) return status(403, err("bad key"));
        boolean stage = !"endless".equals(b.optString("mode"));
        List<Account> list = new ArrayList<>();
        Map<Account, Integer> score = new HashMap<>();
        for (Account a : accounts.values()) {
            int sc;
            if (stage) {
                sc = (a.s.stage - 1) * 1000;
                for (byte st : a.s.stars) sc += st;
            } else sc = Math.round(a.s.bestMiles * 100);
            if (a.s.playerName.isEmpty() || sc <= 0) continue;
            list.add(a);
            score.put(a, sc);
        }
        list.sort((x, y) -> score.get(y) - score.get(x) != 0 ? score.get(y) - score.get(x)
                : x.s.playerName.compareToIgnoreCase(y.s.playerName));
        JSONArray top = new JSONArray();
        int myRank = 0;
        String id = b.optString("id");
        for (int i = 0; i < list.size(); i++) {
            Account a = list.get(i);
            boolean me = a.s.playerId.equals(id);
            if (me) myRank = i + 1;
            if (i < 50) top.put(new JSONObject().put("rank", i + 1).put("name", a.s.playerName)
                    .put("score", score.get(a)).put("me", me));
        }
        return new JSONObject().put("top", top).put("myRank", myRank).put("players", list.size());
    }

    /** {} -> newest <code>-<name>.apk of the updates folder: {code, name, url, sha256}, or {code: 0}. */
    private JSONObject update() throws JSONException {
        File best = null;
        int bestCode = 0;
        String bestName = "";
        File[] files = updates != null ? updates.listFiles() : null;
        if (files != null) for (File f : files) {
            Matcher m = APK.matcher(f.getName());
            if (!f.isFile() || !m.matches()) continue;
            int code = Integer.parseInt(m.group(1));
            if (code > bestCode) { best = f; bestCode = code; bestName = m.group(2); }
        }
        if (best == null) return new JSONObject().put("code", 0);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(best.toPath())))
                hex.append(String.format("%02x", x));
            return new JSONObject().put("code", bestCode).put("name", bestName)
                    .put("url", "http://127.0.0.1:" + port() + "/files/" + best.getName())
                    .put("sha256", hex.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET /files/<file>: a file of the updates folder. */
    private void file(HttpExchange ex, String name) throws IOException {
        File f = updates == null || name.contains("/") || name.contains("\\") || name.startsWith(".")
                ? null : new File(updates, name);
        if (f == null || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
    }
}
