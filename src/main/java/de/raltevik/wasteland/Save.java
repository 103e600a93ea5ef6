/*
 * Holds the game's progress, garage, settings, identity and missions, along with an offline
 * journal of sequence-numbered events. The constructor loads everything from SharedPreferences and
 * runs a one-time tuning migration. On first launch it also rolls missions and persists the
 * result. After that, fields change in memory only until store() writes them all back in one
 * editor. log() appends journal entries, and ack() drops those the server confirmed. applyServer()
 * overwrites the economy fields with a server reply, and switchAccount() replaces identity and
 * sequence and empties the journal.
 */
package de.raltevik.wasteland;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** All persistent state in one place: loot, garage, stage, missions, bests.
 *  Kept locally in SharedPreferences and overwritten by the server's totals on sync. */
final class Save {
    private final SharedPreferences sp;
    int coins, bestKills;
    float bestMiles;
    /**
     * Bit c set means car c is owned. The stored default of 1 and the OR with 1 in applyServer
     * keep car 0 owned.
     */
    int car, ownedMask;                       // bitmask over the 10 cars
    boolean tilt, sound, haptics;
    float calib;                              // tilt calibration
    final int[] upg = new int[5];
    /**
     * Persisted under keys "tune" + car + slot, so car 3 slot 7 is not possible but car 3 slot 2
     * is "tune32".
     */
    final int[][] tune = new int[10][4];      // per car, 4 tuning values
    final int[] pw = new int[3];
    int stage;
    /**
     * One star count per stage, stored as a single digit character, so each value must stay within
     * 0–9 to round-trip.
     */
    final byte[] stars = new byte[200];
    String playerId, playerName, playName;
    boolean nameAsked;
    final Set<String> premium = new HashSet<>(), flags = new HashSet<>();
    int mTier;
    final int[] mType = new int[3], mTarget = new int[3];
    final boolean[] mDone = new boolean[3];
    String token;
    long jseq;                                // last journal sequence number
    boolean legacy;                           // state from before the journal existed
    JSONArray journal;                        // pending (un-acked) entries, persisted wholesale
    /**
     * log() will not replace a journal entry whose sequence is at or below this value.
     */
    long sending;                             // last seq included in an in-flight journal upload

    Save(Context c) {
        sp = c.getSharedPreferences("save", Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        coins = sp.getInt("coins", 0);
        bestKills = sp.getInt("bestKills", 0);
        bestMiles = sp.getFloat("bestMiles", 0);
        car = sp.getInt("car", 0);
        // An out-of-range stored car falls back to car 0.
        if (car < 0 || car >= 10) car = 0;
        ownedMask = sp.getInt("owned", 1);
        tilt = sp.getBoolean("tilt", true);
        sound = sp.getBoolean("sound", true);
        haptics = sp.getBoolean("haptics", true);
        calib = sp.getFloat("calib", 0);
        mTier = sp.getInt("mTier", 0);
        for (int i = 0; i < 5; i++) upg[i] = sp.getInt("upg" + i, 0);
        stage = sp.getInt("stage", 1);
        playerId = sp.getString("playerId", "");
        // The identity is generated once and written immediately, so later loads reuse it.
        if (playerId.isEmpty()) {            // device-generated identity
            playerId = UUID.randomUUID().toString();
            sp.edit().putString("playerId", playerId).apply();
        }
        playerName = sp.getString("playerName", "");
        playName = sp.getString("playName", "");
        // Splitting an empty string yields one empty element, which the isEmpty check skips.
        for (String s : sp.getString("premium", "").split(",")) if (!s.isEmpty()) premium.add(s);
        for (String s : sp.getString("flags", "").split(",")) if (!s.isEmpty()) flags.add(s);
        nameAsked = sp.getBoolean("nameAsked", false);
        String st = sp.getString("stars", "");
        // A shorter string leaves later stages at 0; for example "302" gives stars[0]=3,
        // stars[1]=0 and stars[2]=2.
        for (int i = 0; i < st.length() && i < stars.length; i++) stars[i] = (byte) (st.charAt(i) - '0');
        // store() writes every tune key, so a missing "tune00" marks a save from before per-car
        // tuning. This relies on ownedMask having been read above. With upg[0]=3 and ownedMask=5,
        // tune[0][1] and tune[2][1] become 3.
        if (!sp.contains("tune00")) {       // migration: the old global upg[0] moves to each owned car's tune slot 1
            for (int c = 0; c < 10; c++) if (owns(c)) tune[c][1] = upg[0];
            upg[0] = 0;
        } else for (int c = 0; c < 10; c++)
            for (int k = 0; k < 4; k++) tune[c][k] = sp.getInt("tune" + c + k, 0);
        // The first two power-up counts default to 1 and the third to 0.
        for (int i = 0; i < 3; i++) pw[i] = sp.getInt("pw" + i, i < 2 ? 1 : 0);
        for (int i = 0; i < 3; i++) {
            mType[i] = sp.getInt("mt" + i, -1);
            mTarget[i] = sp.getInt("mg" + i, 0);
            mDone[i] = sp.getBoolean("md" + i, false);
        }
        token = sp.getString("token", "");
        boolean journaled = sp.contains("jseq");
        // Once "jseq" exists, the stored flag is used. Before that, the save counts as legacy only
        // if it already held coins, meaning it predates the journal.
        legacy = journaled ? sp.getBoolean("legacy", false) : sp.contains("coins");
        jseq = sp.getLong("jseq", 0);
        // An unparsable stored journal is replaced by an empty one rather than failing the load.
        try { journal = new JSONArray(sp.getString("journal", "[]")); }
        catch (JSONException e) { journal = new JSONArray(); }
        // The stored mission type defaults to -1, so a negative first slot means no missions were
        // ever saved.
        if (mType[0] < 0) {                    // first launch: roll missions locally
            Random r = new Random();
            for (int i = 0; i < 3; i++) Missions.newMission(this, i, r);
            // Legacy saves skip the init entry.
            if (!legacy) try {                 // record the initial set in the journal
                log(new JSONObject().put("t", "init").put("m",
                    new JSONArray().put(mType[0]).put(mType[1]).put(mType[2])));
            } catch (JSONException ignored) {}
            store();
        } else if (!journaled) store();        // persist the journal fields right away
    }

    /**
     * For example, ownedMask=5 (binary 101) owns cars 0 and 2.
     */
    boolean owns(int car) { return (ownedMask & (1 << car)) != 0; }

    /** Append to the offline journal. A repeat "run" for the same id replaces its
     *  predecessor if that one has not been sent yet. */
    void log(JSONObject e) {
        try {
            // Pre-increment makes the first sequence 1. The new counter reaches disk only on the
            // next store().
            e.put("s", ++jseq);
            int l = journal.length();
            // Only the last entry is checked. If sending=4 and the last entry is run "a" with s=5,
            // a new run "a" (s=6) replaces it. If the last entry has s=4, it is already being
            // uploaded, so both are kept.
            if (l > 0 && "run".equals(e.optString("t"))) {
                JSONObject p = journal.getJSONObject(l - 1);
                if ("run".equals(p.optString("t")) && p.optString("id").equals(e.optString("id"))
                        && p.getLong("s") > sending)
                    journal.remove(l - 1);
            }
            journal.put(e);
        } catch (JSONException ignored) {}
    }
    /**
     * Keeps only entries numbered above the acknowledged sequence; entries without "s" read as 0
     * and are dropped.
     */
    void ack(long through) {
        JSONArray keep = new JSONArray();
        for (int i = 0; i < journal.length(); i++) {
            JSONObject e = journal.optJSONObject(i);
            if (e != null && e.optLong("s") > through) keep.put(e);
        }
        journal = keep;
        // Raising jseq keeps later entries from reusing numbers the server has already seen.
        if (jseq < through) jseq = through;
    }

    /** Overwrite local economy state with the server's totals; returns whether owned cars or tuning changed. */
    boolean applyServer(JSONObject o) throws JSONException {
        // Any missing key throws partway through, leaving the fields before it already
        // overwritten.
        coins = o.getInt("coins");
        // OR with 1 keeps car 0 owned even if the server omits it.
        int og = o.getInt("owned") | 1;
        boolean changed = og != ownedMask;
        ownedMask = og;
        JSONArray t = o.getJSONArray("tune");
        for (int c = 0; c < 10; c++)
            for (int k = 0; k < 4; k++) { int v = t.getJSONArray(c).getInt(k); if (tune[c][k] != v) changed = true; tune[c][k] = v; }
        JSONArray ug = o.getJSONArray("upg");
        for (int i = 0; i < 5; i++) upg[i] = ug.getInt(i);
        JSONArray pa = o.getJSONArray("pw");
        for (int i = 0; i < 3; i++) pw[i] = pa.getInt(i);
        stage = o.getInt("stage");
        String st = o.getString("stars");
        // Stages beyond the server string are reset to 0, not kept.
        for (int i = 0; i < stars.length; i++) stars[i] = (byte) (i < st.length() ? st.charAt(i) - '0' : 0);
        bestKills = o.getInt("bestKills");
        bestMiles = (float) o.getDouble("bestMiles");
        mTier = o.getInt("mTier");
        JSONArray mt = o.getJSONArray("mType"), mg = o.getJSONArray("mTarget"), md = o.getJSONArray("mDone");
        for (int i = 0; i < 3; i++) {
            mType[i] = mt.getInt(i);
            mTarget[i] = mg.getInt(i);
            mDone[i] = md.getBoolean(i);
        }
        // playName and flags change only when present, but premium is always cleared, so a reply
        // without it empties the set.
        if (o.has("playName")) playName = o.getString("playName");
        JSONArray fl = o.optJSONArray("flags");
        if (fl != null) { flags.clear(); for (int i = 0; i < fl.length(); i++) flags.add(fl.getString(i)); }
        premium.clear();
        JSONArray pr = o.optJSONArray("premium");
        if (pr != null) for (int i = 0; i < pr.length(); i++) premium.add(pr.getString(i));
        // Car 0 is always owned after the OR above, so it is a valid fallback.
        if (!owns(car)) car = 0;
        return changed;
    }

    /** Adopt another account's identity, token and sequence, dropping the offline journal. */
    void switchAccount(String pid, String tok, long seq, String name) {
        // Unsent journal entries are discarded and the save is no longer treated as legacy.
        playerId = pid; token = tok; jseq = seq; journal = new JSONArray(); legacy = false;
        if (name != null && !name.isEmpty()) playerName = name;
        store();
    }

    /** Snapshot of the local state for migrating pre-journal saves. */
    JSONObject legacyJson() throws JSONException {
        // Produces the same keys applyServer() reads, except playName, flags and premium.
        JSONArray tune = new JSONArray(), up = new JSONArray(), pa = new JSONArray();
        JSONArray mt = new JSONArray(), mg = new JSONArray(), md = new JSONArray();
        for (int c = 0; c < 10; c++) {
            JSONArray row = new JSONArray();
            for (int k = 0; k < 4; k++) row.put(this.tune[c][k]);
            tune.put(row);
        }
        for (int i = 0; i < 5; i++) up.put(upg[i]);
        for (int i = 0; i < 3; i++) pa.put(pw[i]);
        for (int i = 0; i < 3; i++) { mt.put(mType[i]); mg.put(mTarget[i]); md.put(mDone[i]); }
        return new JSONObject().put("coins", coins).put("owned", ownedMask).put("tune", tune)
            .put("upg", up).put("pw", pa).put("stage", stage).put("stars", starsString())
            .put("bestKills", bestKills).put("bestMiles", bestMiles)
            .put("mTier", mTier).put("mType", mt).put("mTarget", mg).put("mDone", md);
    }

    /** One digit per stage; trailing zeros are dropped since absent stars read back as 0. */
    private String starsString() {
        StringBuilder sb = new StringBuilder();
        // With stars[0]=3, stars[1]=1 and the rest 0, the result is "31"; if all are 0, the result
        // is an empty string.
        int last = stars.length - 1;
        while (last >= 0 && stars[last] == 0) last--;
        for (int i = 0; i <= last; i++) sb.append((char) ('0' + stars[i]));
        return sb.toString();
    }

    /**
     * Writes every field through one editor. apply() updates the in-memory preferences at once and
     * finishes the disk write in the background.
     */
    void store() {
        SharedPreferences.Editor e = sp.edit();
        e.putInt("coins", coins).putInt("bestKills", bestKills).putFloat("bestMiles", bestMiles)
            .putInt("car", car).putInt("owned", ownedMask)
            .putBoolean("tilt", tilt).putBoolean("sound", sound).putBoolean("haptics", haptics)
            .putFloat("calib", calib).putInt("mTier", mTier);
        for (int i = 0; i < 5; i++) e.putInt("upg" + i, upg[i]);
        e.putInt("stage", stage);
        e.putString("playerId", playerId).putString("playerName", playerName).putBoolean("nameAsked", nameAsked);
        // Entries are joined with commas and split on load, so names must not contain a comma. Set
        // iteration order is not fixed.
        e.putString("playName", playName).putString("premium", String.join(",", premium))
            .putString("flags", String.join(",", flags));
        e.putString("stars", starsString());
        e.putString("token", token).putLong("jseq", jseq).putBoolean("legacy", legacy)
            .putString("journal", journal.toString());
        for (int c = 0; c < 10; c++)
            for (int k = 0; k < 4; k++) e.putInt("tune" + c + k, tune[c][k]);
        for (int i = 0; i < 3; i++) e.putInt("pw" + i, pw[i]);
        for (int i = 0; i < 3; i++) e.putInt("mt" + i, mType[i]).putInt("mg" + i, mTarget[i])
            .putBoolean("md" + i, mDone[i]);
        e.apply();
    }
}
