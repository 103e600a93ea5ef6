package de.raltevik.wasteland;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rangliste auf dem Spielserver: Fahrername setzen und die Tabellen "stage" (Etappe * 1000 plus
 * Sterne) und "endless" (beste Meilen * 100) laden. Callbacks laufen auf dem Main-Looper.
 */
final class Leaderboard {
    /** 3-16 letters, digits, space, - _ . */
    static final Pattern NAME = Pattern.compile("[\\p{L}0-9 ._-]{3,16}");

    interface IntCallback { void done(int result); }
    interface TableCallback { void done(Table t); }

    static final class Row {
        int rank;
        String name;
        int score;
        boolean me;
    }

    static final class Table {
        List<Row> top = new ArrayList<>();
        boolean error;
        int myRank, players;
    }

    /** cb: 0 saved, 1 taken, 2 server unreachable (or no account yet). */
    static void setName(Save s, String name, IntCallback cb) {
        if (s.token.isEmpty()) {   // not registered yet: the next sync carries the name
            new Handler(Looper.getMainLooper()).post(() -> cb.done(2));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("id", s.playerId).put("token", s.token).put("name", name).put("key", Secrets.LB_KEY);
        } catch (JSONException ignored) {}
        Cloud.callAsync("name", body, r ->
                cb.done(r.code == 200 && r.json != null ? r.json.optInt("result", 2) : 2));
    }

    /** mode "stage" or "endless"; error = true when the server can't be reached. */
    static void load(Save s, String mode, TableCallback cb) {
        JSONObject body = new JSONObject();
        try { body.put("id", s.playerId).put("mode", mode).put("key", Secrets.LB_KEY); }
        catch (JSONException ignored) {}
        Cloud.callAsync("leaderboard", body, r -> {
            Table t = new Table();
            JSONArray top = r.json == null ? null : r.json.optJSONArray("top");
            if (r.code != 200 || top == null) t.error = true;
            else {
                for (int i = 0; i < top.length(); i++) {
                    JSONObject o = top.optJSONObject(i);
                    if (o == null) continue;
                    Row row = new Row();
                    row.rank = o.optInt("rank");
                    row.name = o.optString("name");
                    row.score = o.optInt("score");
                    row.me = o.optBoolean("me");
                    t.top.add(row);
                }
                t.myRank = r.json.optInt("myRank");
                t.players = r.json.optInt("players");
            }
            cb.done(t);
        });
    }

    /** Endless score (miles * 100) as "12,34 mi". */
    static String endlessText(int score) {
        return String.format(Locale.GERMANY, "%d,%02d mi", score / 100, score % 100);
    }

    private Leaderboard() {}
}
