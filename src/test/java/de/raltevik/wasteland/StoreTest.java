package de.raltevik.wasteland;

import static de.raltevik.wasteland.TestUtil.game;
import static de.raltevik.wasteland.TestUtil.screen;
import static de.raltevik.wasteland.TestUtil.tap;
import static de.raltevik.wasteland.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue-7 jobs: shop and account link with Google Play as installer, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private GameServer server;

    @Before public void up() throws Exception {
        server = new GameServer(0, null);
        server.start();
    }

    @After public void down() { server.stop(); }

    /** MainActivity, installed by Google Play when play is set, registered at the stand-in by its first sync. */
    private GameView start(boolean play) {
        Context c = RuntimeEnvironment.getApplication();
        if (play) shadowOf(c.getPackageManager()).setInstallSourceInfo(c.getPackageName(),
                Play.STORE, Play.STORE);
        GameView v = game(TestUtil.start(server));
        Save s = v.save();
        waitFor(() -> !s.token.isEmpty() && !s.legacy && s.journal.length() == 0);
        return v;
    }

    /** The same device with another save: the old activity ends, its save is gone. */
    private GameView another(int coins) {
        TestUtil.controller.pause().stop().destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences("save", 0).edit().clear()
                .putInt("coins", coins).commit();
        return start(true);
    }

    private static AlertDialog linkDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The shop from the coin pill and from the garage header; hint prices; a purchase ends unpaid. */
    @Test public void shopAnswersUnpaid() {
        GameView v = start(true);
        Store st = v.store();
        assertTrue(tap(v, GameView.B_STORE));                 // coin pill, the topmost
        assertEquals(GameView.S_STORE, screen(v));
        assertTrue(tap(v, GameView.B_BACK));
        assertTrue(tap(v, GameView.B_SHOP));
        assertTrue(tap(v, GameView.B_STORE));                 // garage header
        assertEquals(GameView.S_STORE, screen(v));
        for (int i = 0; i < Data.SHOP_ID.length; i++) assertEquals(Data.SHOP_PRICE_HINT[i], st.price(i));
        assertFalse(tap(v, GameView.B_BUY0 + 1));             // not linked yet
        assertTrue(tap(v, GameView.B_LINK));
        waitFor(st::linked);
        assertEquals("Verknüpft mit Spieler 1.", st.msg);
        int coins = v.save().coins;
        assertTrue(tap(v, GameView.B_BUY0 + 1));
        waitFor(() -> st.buying == null);
        assertEquals("Kauf nicht möglich: Google Play ist hier nicht verfügbar", st.msg);
        assertTrue(st.msgBad);
        assertEquals(coins, v.save().coins);
        assertTrue(((PlayBillingStandIn) st.billing).finished.isEmpty());
    }

    /** Without Google Play the shop is hidden; the preview flag from the server shows it, without billing. */
    @Test public void previewWithoutBilling() throws Exception {
        server.stop();
        server = new GameServer(0, null, Store.PREVIEW);     // the stand-in's flags setting
        server.start();
        GameView v = start(false);
        Store st = v.store();
        assertNull(st.billing);
        assertNull(st.games);
        v.save().flags.clear();
        assertFalse(tap(v, GameView.B_STORE));
        v.cloudSync();                                        // the account's flags come with its totals
        waitFor(st::preview);
        assertTrue(tap(v, GameView.B_STORE));
        assertEquals(GameView.S_STORE, screen(v));
        assertTrue(st.preview());
        assertFalse(tap(v, GameView.B_BUY0));
        assertFalse(tap(v, GameView.B_LINK));
    }

    /** Link from Settings; the same player on another save: keep stays, adopt loads that save. */
    @Test public void linkAndOtherSave() {
        GameView a = start(true);
        assertTrue(tap(a, GameView.B_SETTINGS));
        assertTrue(tap(a, GameView.B_LINK));
        waitFor(a.store()::linked);
        assertEquals("Spieler 1", a.save().playName);

        GameView b = another(777);
        String idB = b.save().playerId;
        assertTrue(tap(b, GameView.B_STORE));
        assertTrue(tap(b, GameView.B_LINK));
        linkDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // keep
        waitFor(b.store()::linked);
        assertEquals(idB, b.save().playerId);
        assertEquals(777, b.save().coins);

        GameView c = another(0);
        assertNotEquals(idB, c.save().playerId);
        assertTrue(tap(c, GameView.B_SETTINGS));
        assertTrue(tap(c, GameView.B_LINK));
        AlertDialog d = linkDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("777 Münzen"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();             // adopt
        waitFor(() -> c.save().coins == 777);
        assertEquals(idB, c.save().playerId);
        assertEquals("Spieler 1", c.save().playName);
    }

    /** A paid purchase (marked paid by the test itself) is credited, finished and synced. */
    @Test public void purchaseDelivered() {
        GameView v = start(true);
        Store st = v.store();
        assertTrue(tap(v, GameView.B_STORE));
        assertTrue(tap(v, GameView.B_LINK));
        waitFor(st::linked);
        int coins = v.save().coins;
        st.onPurchased(Data.SHOP_ID[1], "t1");
        waitFor(() -> v.save().coins == coins + Data.SHOP_COINS[1]);
        st.onPurchased(Data.SHOP_ID[0], "t2");
        waitFor(() -> st.owned(0));
        assertEquals("Danke! " + Data.SHOP_NAME[0] + " ist aktiv.", st.msg);
        assertEquals(Arrays.asList("t1", "t2"), ((PlayBillingStandIn) st.billing).finished);
        assertFalse(tap(v, GameView.B_BUY0));                 // shows AKTIV, no price button
    }
}
