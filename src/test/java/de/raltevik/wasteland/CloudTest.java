package de.raltevik.wasteland;

import static de.raltevik.wasteland.TestUtil.frames;
import static de.raltevik.wasteland.TestUtil.game;
import static de.raltevik.wasteland.TestUtil.screen;
import static de.raltevik.wasteland.TestUtil.tap;
import static de.raltevik.wasteland.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue-5 jobs: the journal against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private GameServer server;

    @Before public void up() throws Exception {
        server = new GameServer(0, null);
        server.start();
    }

    @After public void down() { server.stop(); }

    private void online() { Cloud.base = "http://127.0.0.1:" + server.port() + "/"; }

    /** A save from before the journal migrates; offline a car, a stage win and a crate wait in
     *  the journal; the sync acknowledges them and the server's totals equal the device's. */
    @Test public void journalRoundTrip() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("save", 0).edit()
                .putInt("coins", 5000).commit();
        GameView v = game(TestUtil.start());
        Save s = v.save();
        assertTrue(s.legacy);
        int[] types = {Missions.KILLS, Missions.DRIFTS, Missions.BARRELS};
        for (int i = 0; i < 3; i++) { s.mType[i] = types[i]; s.mTarget[i] = Missions.target(types[i], 0); }
        online();
        v.cloudSync();
        waitFor(() -> !s.legacy);
        assertEquals(5000, s.coins);

        Cloud.base = "";                                  // no server: the game goes on
        assertTrue(tap(v, GameView.B_SHOP));
        assertTrue(tap(v, GameView.B_GNEXT));
        int car = Data.CAR_ORDER[1];
        assertTrue(tap(v, GameView.B_CAR0 + car));
        assertTrue(tap(v, GameView.B_BACK));
        assertTrue(tap(v, GameView.B_PLAY));
        v.world().kills = s.mTarget[0];                   // missions 0 (claimed) and 1 done
        v.world().drifts = s.mTarget[1];
        v.world().pos = v.world().goal - 3000;
        frames(v, 4);
        assertEquals(GameView.S_WIN, screen(v));
        assertTrue(tap(v, GameView.B_MENU));
        assertTrue(tap(v, GameView.B_MISSIONS));
        assertTrue(tap(v, GameView.B_CLAIM0));
        assertTrue(tap(v, GameView.B_CRATE0 + 1));
        assertEquals(3, s.journal.length());              // car, run, crate: kept
        String want = s.legacyJson().toString();

        s.coins++;                                        // a stray coin: the totals replace it
        online();
        v.cloudSync();
        waitFor(() -> s.journal.length() == 0);
        assertEquals(want, s.legacyJson().toString());
        assertTrue(s.owns(car));
        assertEquals(2, s.stage);
        assertTrue(s.mDone[1]);
    }

    /** During a run the acked totals are not applied; coins paid in the run stay. */
    @Test public void runKeepsLocalTotals() {
        GameView v = game(TestUtil.start());
        Save s = v.save();
        online();
        assertTrue(tap(v, GameView.B_PLAY));
        v.world().runCoins += 777;                        // as World pays them
        s.coins += 777;
        v.cloudSync();
        waitFor(() -> s.journal.length() == 0);           // the init entry is acked
        assertTrue(s.coins >= 777);                       // not the server's 0
    }

    /** A wreck, a revive and a second wreck log the same run twice; the server counts it once. */
    @Test public void repeatedRunEntryCountsOnce() {
        GameView v = game(TestUtil.start(server));
        Save s = v.save();
        assertEquals("http://127.0.0.1:" + server.port() + "/", Cloud.base);   // the manifest's setting
        assertTrue(tap(v, GameView.B_PLAY));
        v.world().runCoins += 800;
        s.coins += 800;
        v.world().dead = true;
        frames(v, 2);
        assertEquals(GameView.S_OVER, screen(v));
        waitFor(() -> s.journal.length() == 0);
        assertTrue(tap(v, GameView.B_REVIVE));
        v.world().dead = true;
        frames(v, 2);
        assertEquals(GameView.S_OVER, screen(v));
        waitFor(() -> s.journal.length() == 0);
        assertEquals(v.world().runCoins - 500, s.coins);
    }
}
