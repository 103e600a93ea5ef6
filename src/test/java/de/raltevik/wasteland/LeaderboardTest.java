/*
 * Tests driver names and both leaderboard tabs against a GameServer started on port 0 before each
 * test and stopped after it. call turns Cloud.callAsync into a blocking call by waiting for its
 * callback. run builds a journal run entry from a World at 0.5 miles. table waits until the view's
 * lbLoading flag drops before it reads lbTable.
 */
package de.raltevik.wasteland;

import static de.raltevik.wasteland.TestUtil.frames;
import static de.raltevik.wasteland.TestUtil.game;
import static de.raltevik.wasteland.TestUtil.get;
import static de.raltevik.wasteland.TestUtil.tap;
import static de.raltevik.wasteland.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue-6 jobs: driver names and the Rangliste against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private GameServer server;

    @Before public void up() throws Exception {
        server = new GameServer(0, null);
        server.start();
    }

    @After public void down() { server.stop(); }

    /**
     * The one-element array lets the callback hand its result out, and waitFor polls until it is
     * set.
     */
    private static Cloud.Result call(String endpoint, JSONObject body) {
        Cloud.Result[] out = new Cloud.Result[1];
        Cloud.callAsync(endpoint, body, r -> out[0] = r);
        waitFor(() -> out[0] != null);
        return out[0];
    }

    /** A run of 0.5 miles, won with 3 stars or a wreck. */
    private static JSONObject run(Save s, int stage, boolean won, int seq) throws Exception {
        // A World at 0.5 miles gives the entry its distance. Cloud.run records won runs with 3
        // stars and wrecks with 0, and put("s", seq) sets the sequence key.
        World w = new World(s, null, false, 1, stage);
        w.pos = 0.5f * World.MILE;
        return Cloud.run(seq, w, won, won ? 3 : 0, 60, new int[3], 0, true).put("s", seq);
    }

    private static Leaderboard.Table table(GameView v) {
        // Both fields are private and read by reflection, and the table is only complete once
        // loading is false.
        waitFor(() -> !(boolean) get(v, "lbLoading"));
        return get(v, "lbTable");
    }

    /** A rival wins stages 1 and 2 and wrecks at 0.5 miles; we win stage 1 and drive further in endless. A taken name is
     *  refused, ours is kept and ranked in both tabs. */
    @Test public void namesAndBothTabsWithOwnRank() throws Exception {
        // Starting with the server points Cloud.base at it, so the rival's calls and the game's
        // own sync share one server.
        GameView v = game(TestUtil.start(server));
        Save s = v.save();
        // The rival registers, then syncs three runs: stage 1 won, stage 2 won, and a stage 0
        // wreck at 0.5 miles.
        String tok = call("register", new JSONObject().put("id", "rival").put("name", "Rivale"))
                .json.getString("token");
        call("sync", new JSONObject().put("id", "rival").put("token", tok)
                .put("journal", new JSONArray().put(run(s, 1, true, 1)).put(run(s, 2, true, 2))
                        .put(run(s, 0, false, 3))));

        assertTrue(tap(v, GameView.B_PLAY));
        v.world().pos = v.world().goal - 3000;
        frames(v, 4);
        assertTrue(tap(v, GameView.B_MENU));
        assertTrue(tap(v, GameView.B_ENDLESS));
        v.world().pos = 1.5f * World.MILE;
        frames(v, 0.1f);
        assertTrue(tap(v, GameView.B_PAUSE));
        assertTrue(tap(v, GameView.B_QUIT));
        // A token and an empty journal mean registration and the sync of both our runs are done
        // before any name is tried.
        waitFor(() -> !s.token.isEmpty() && s.journal.length() == 0);

        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();   // after the first win
        // A lowercase copy of the rival's name is refused, so the taken-name check ignores case
        // and the local name stays empty.
        v.onNameEntered("rivale");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("vergeben"));
        assertEquals("", s.playerName);
        v.onNameEntered("Max");
        waitFor(() -> "Max".equals(s.playerName));
        assertEquals("Name gespeichert: Max", get(v, "lbMsg"));

        assertTrue(tap(v, GameView.B_MENU));
        assertTrue(tap(v, GameView.B_LB));
        assertEquals("", get(v, "lbMsg"));                 // the own rank shows again
        Leaderboard.Table t = table(v);
        // The rival's 2 * 1000 + 6, from stage 2 with 3 + 3 stars, beats our 1000 plus the stage 1
        // stars, so we rank second of two.
        assertEquals(2, t.players);
        assertEquals(2, t.myRank);
        assertEquals(2 * 1000 + 6, t.top.get(0).score);   // stage 2 won, 6 stars
        assertEquals("Max", t.top.get(1).name);
        assertEquals(1000 + s.stars[0], t.top.get(1).score);
        assertTrue(t.top.get(1).me && !t.top.get(0).me);
        // In the endless tab our bestMiles times 100, rounded, leads the rival's 0.5 miles, which
        // scores 50.
        assertTrue(tap(v, GameView.B_LBTAB0 + 1));
        t = table(v);
        assertEquals(1, t.myRank);
        assertEquals(Math.round(s.bestMiles * 100), t.top.get(0).score);
        assertEquals(50, t.top.get(1).score);
    }

    /**
     * The server is stopped after Cloud.base points at it, and the token makes onNameEntered try
     * the server. The name is still kept locally with the unreachable message, and the leaderboard
     * table reports an error.
     */
    @Test public void unreachableKeepsNameAndSaysSo() {
        GameView v = game(TestUtil.start());
        Save s = v.save();
        Cloud.base = "http://127.0.0.1:" + server.port() + "/";
        server.stop();
        s.token = "t";                                    // registered earlier
        v.onNameEntered("Max");
        waitFor(() -> "Max".equals(s.playerName));
        assertEquals("Name gemerkt, Rangliste gerade nicht erreichbar", get(v, "lbMsg"));
        assertTrue(tap(v, GameView.B_LB));
        assertTrue(table(v).error);
    }

    /**
     * NAME accepts 3 to 16 letters, umlauts included, digits, spaces, hyphens, underscores and
     * dots. 17 characters or a '!' fail. endlessText shows hundredths of a mile with a comma: 1234
     * gives 12,34 mi and 5 gives 0,05 mi.
     */
    @Test public void nameBoundsAndEndlessText() {
        assertFalse(Leaderboard.NAME.matcher("ab").matches());
        assertTrue(Leaderboard.NAME.matcher("Max").matches());
        assertTrue(Leaderboard.NAME.matcher("Jörg-_. 12345678").matches());
        assertFalse(Leaderboard.NAME.matcher("Jörg-_. 123456789").matches());
        assertFalse(Leaderboard.NAME.matcher("Max!").matches());
        assertEquals("12,34 mi", Leaderboard.endlessText(1234));
        assertEquals("0,05 mi", Leaderboard.endlessText(5));
    }
}
