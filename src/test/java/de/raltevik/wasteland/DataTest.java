/*
 * Tests shop buys, stage wins, endless records and missions by tapping through GameView, then
 * checks the price, target and crate rules of Data and Missions directly, and runs World headless.
 * NO_FX is a World.Fx proxy that answers every call with null, so a World can update with no view.
 * save() builds a Save on the Robolectric application. reset returns the static GameView.simSpeed
 * to 1 after each test.
 */
package de.raltevik.wasteland;

import static de.raltevik.wasteland.TestUtil.frames;
import static de.raltevik.wasteland.TestUtil.game;
import static de.raltevik.wasteland.TestUtil.screen;
import static de.raltevik.wasteland.TestUtil.tap;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue-3 jobs through GameView, then the rules of Data and Missions they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private static final World.Fx NO_FX = (World.Fx) Proxy.newProxyInstance(
            World.Fx.class.getClassLoader(), new Class<?>[] {World.Fx.class}, (p, m, a) -> null);

    private static Save save() { return new Save(RuntimeEnvironment.getApplication()); }

    @After public void reset() { GameView.simSpeed = 1; }

    /**
     * With zero coins, the second car in CAR_ORDER shows no buy button. With 50,000 coins, buying
     * it selects it and charges CAR_PRICE. The expected balance c then loses each price in tap
     * order.
     */
    @Test public void garageBuysCostTheirPriceAndStop() {
        GameView v = game(TestUtil.start());
        Save s = v.save();
        s.coins = 0;
        assertTrue(tap(v, GameView.B_SHOP));
        assertTrue(tap(v, GameView.B_GNEXT));
        int car = Data.CAR_ORDER[1];
        assertFalse(tap(v, GameView.B_CAR0 + car));     // too few coins: no buy button
        s.coins = 50_000;
        assertTrue(tap(v, GameView.B_CAR0 + car));
        assertTrue(s.owns(car));
        assertEquals(car, s.car);
        int c = 50_000 - Data.CAR_PRICE[car];
        assertEquals(c, s.coins);
        assertTrue(tap(v, GameView.B_TAB0 + 1));
        // Each tap pays the price of the level it leaves, so step lv costs tunePrice(car, 0, lv).
        // After five steps, level 5 is the maximum.
        for (int lv = 0; lv < 5; lv++) {
            assertTrue(tap(v, GameView.B_TUNE0));
            c -= Data.tunePrice(car, 0, lv);
        }
        assertFalse(tap(v, GameView.B_TUNE0));          // level 5 shows MAX
        assertEquals(5, s.tune[car][0]);
        assertTrue(tap(v, GameView.B_TAB0 + 2));
        // An upgrade and a powerup are bought in tabs 2 and 3. The counts and the final coin total
        // must match the prices subtracted from c.
        assertTrue(tap(v, GameView.B_UPG0 + 4));
        c -= Data.upgPrice(4, 0);
        assertTrue(tap(v, GameView.B_TAB0 + 3));
        int nitro = s.pw[0];
        assertTrue(tap(v, GameView.B_BUYPW0));
        c -= Data.PW_PRICE[0];
        assertEquals(nitro + 1, s.pw[0]);
        assertEquals(1, s.upg[4]);
        assertEquals(c, s.coins);
    }

    /**
     * Putting pos 3000 short of goal and running frames(v, 4) reaches the finish. The win opens
     * stage 2, gives stage 1 at least one star, and pays at least winBonus(1, stars) beyond the
     * run.
     */
    @Test public void stageWinPaysBonusAndOpensNextStage() {
        GameView v = game(TestUtil.start());
        Save s = v.save();
        assertTrue(tap(v, GameView.B_PLAY));
        World w = v.world();
        w.pos = w.goal - 3000;
        int coins = s.coins;
        frames(v, 4);
        assertEquals(GameView.S_WIN, screen(v));
        assertEquals(2, s.stage);
        assertTrue(s.stars[0] >= 1);
        assertTrue(s.coins - coins >= Data.winBonus(1, s.stars[0]));
    }

    /**
     * Quitting an endless run through pause records bestMiles as pos divided by World.MILE, within
     * 1e-4.
     */
    @Test public void endlessRunEndsWithMilesRecord() {
        GameView v = game(TestUtil.start());
        assertTrue(tap(v, GameView.B_ENDLESS));
        v.world().pos = 1.5f * World.MILE;
        frames(v, 0.1f);
        assertTrue(tap(v, GameView.B_PAUSE));
        assertTrue(tap(v, GameView.B_QUIT));
        assertEquals(GameView.S_OVER, screen(v));
        assertEquals(v.world().pos / World.MILE, v.save().bestMiles, 1e-4f);
    }

    /**
     * A KILLS mission at the current tier's target is filled by setting kills and one short frame
     * step, and claiming it opens the crate screen. r is rolled with the same seed and tier, slot
     * 0 and pick 1, matching the tap on B_CRATE0 + 1. Values 0 to 3 index CRATE_COINS, and higher
     * values add one of powerup r - 4.
     */
    @Test public void missionFillsAndClaimGivesCrateAndHarderMission() {
        GameView v = game(TestUtil.start());
        Save s = v.save();
        s.mType[0] = Missions.KILLS;
        s.mTarget[0] = Missions.target(Missions.KILLS, s.mTier);
        assertTrue(tap(v, GameView.B_PLAY));
        v.world().kills = s.mTarget[0];
        frames(v, 0.1f);
        assertTrue(s.mDone[0]);
        assertTrue(tap(v, GameView.B_PAUSE));
        assertTrue(tap(v, GameView.B_QUIT));
        assertTrue(tap(v, GameView.B_MENU));
        assertTrue(tap(v, GameView.B_MISSIONS));
        assertTrue(tap(v, GameView.B_CLAIM0));
        assertEquals(GameView.S_CRATE, screen(v));
        int tier = s.mTier, r = Missions.rollCrate(Missions.seedOf(s.playerId), tier, 0, 1);
        int coins = s.coins, pw = r > 3 ? s.pw[r - 4] : 0;
        assertTrue(tap(v, GameView.B_CRATE0 + 1));
        if (r <= 3) assertEquals(coins + Missions.CRATE_COINS[r], s.coins);
        else assertEquals(pw + 1, s.pw[r - 4]);
        // The claim raises mTier by one and refills slot 0 with an undone mission whose target
        // belongs to the new tier.
        assertEquals(tier + 1, s.mTier);
        assertFalse(s.mDone[0]);
        assertEquals(Missions.target(s.mType[0], tier + 1), s.mTarget[0]);
    }

    /**
     * Every tune step of cars 0 to 9, stats 0 to 3 and levels 1 to 4 must cost more than the step
     * before, and so must every upgrade level below upgMax. electroBolts goes from 1 at level 0 to
     * 5 at the maximum of upgrade 4.
     */
    @Test public void pricesRiseByLevelAndMaxima() {
        for (int car = 0; car < 10; car++)
            for (int s = 0; s < 4; s++)
                for (int lv = 1; lv < 5; lv++)
                    assertTrue(Data.tunePrice(car, s, lv) > Data.tunePrice(car, s, lv - 1));
        for (int u = 0; u < 5; u++)
            for (int lv = 1; lv < Data.upgMax(u); lv++)
                assertTrue(Data.upgPrice(u, lv) > Data.upgPrice(u, lv - 1));
        assertTrue(Data.upgMax(2) < 10);                // 14 - 1.5 * level kills per fill
        assertEquals(1, Data.electroBolts(0));
        assertEquals(5, Data.electroBolts(Data.upgMax(4)));
    }

    /**
     * shopIndex gives -1 for an unknown id and the array position for each SHOP_ID. coinMul is 1
     * with no premium ids and 1.5 with all of them.
     */
    @Test public void shopIndexAndCoinMul() {
        assertEquals(-1, Data.shopIndex("nope"));
        Set<String> prem = new HashSet<>();
        assertEquals(1f, Data.coinMul(prem), 0f);
        for (int i = 0; i < Data.SHOP_ID.length; i++) {
            assertEquals(i, Data.shopIndex(Data.SHOP_ID[i]));
            prem.add(Data.SHOP_ID[i]);
        }
        assertEquals(1.5f, Data.coinMul(prem), 1e-6f);
    }

    /**
     * A crate roll depends only on the seed from the player id, the tier, the slot and the pick.
     * The same arguments repeat the result, and two ids give two seeds. Across 40 tiers, 3 slots
     * and 3 picks, every reward 0 to 6 appears.
     */
    @Test public void cratesRepeatAndCoverAllRewards() {
        long seed = Missions.seedOf("player-1");
        assertEquals(seed, Missions.seedOf("player-1"));
        assertNotEquals(seed, Missions.seedOf("player-2"));
        boolean[] seen = new boolean[7];
        for (int tier = 0; tier < 40; tier++)
            for (int slot = 0; slot < 3; slot++)
                for (int i = 0; i < 3; i++) {
                    int r = Missions.rollCrate(seed, tier, slot, i);
                    assertEquals(r, Missions.rollCrate(seed, tier, slot, i));
                    seen[r] = true;
                }
        for (boolean b : seen) assertTrue(b);
        for (int r = 1; r < 4; r++) assertTrue(Missions.CRATE_COINS[r] > Missions.CRATE_COINS[r - 1]);
    }

    /**
     * Random(5) makes the 60 draws repeat, while n walks slots 0 to 2 and tiers 0 to 11. Each new
     * mission differs from the one it replaces and from both other slots, gets the target for its
     * tier and starts undone.
     */
    @Test public void missionTargetFollowsTypeAndTier() {
        Save s = save();
        Random r = new Random(5);
        for (int n = 0; n < 60; n++) {
            s.mTier = n % 12;
            int was = s.mType[n % 3];
            Missions.newMission(s, n % 3, r);
            assertNotEquals(was, s.mType[n % 3]);         // a claimed mission does not come back
            assertEquals(Missions.target(s.mType[n % 3], s.mTier), s.mTarget[n % 3]);
            assertFalse(s.mDone[n % 3]);
            assertTrue(s.mType[0] != s.mType[1] && s.mType[1] != s.mType[2] && s.mType[0] != s.mType[2]);
        }
        // Every mission type 0 to 7 must ask more at tier 10 than at tier 0.
        for (int t = 0; t < 8; t++) assertTrue(Missions.target(t, 10) > Missions.target(t, 0));
    }

    /**
     * Mission types 0 to 7 read kills, miles, maxChain, drifts, barrelsShot, electroBombers,
     * runCoins and nitroSmash in that order. A pos of 2.5 miles reads as 2, so distance counts
     * whole miles.
     */
    @Test public void missionValuesReadTheRunFigures() {
        World w = new World(save(), null, false, 1, 0);
        w.kills = 1; w.pos = 2.5f * World.MILE; w.maxChain = 3; w.drifts = 4;
        w.barrelsShot = 5; w.electroBombers = 6; w.runCoins = 7; w.nitroSmash = 8;
        int[] want = {1, 2, 3, 4, 5, 6, 7, 8};
        for (int t = 0; t < 8; t++) assertEquals(want[t], Missions.value(w, t));
    }

    /** Car 0 untuned, steered like the menu demo but taking damage, finishes stage 1, and the
     *  run pays for a first purchase. */
    @Test public void firstCarWinsStageOne() {
        // Six seeded worlds with car 0 take damage and step at 1/60 s for up to 60 * 300 frames,
        // 300 seconds of game time, stopping on finish or death. At least four must finish. Every
        // run, won or not, plus the one-star stage 1 bonus must afford the first tune step of stat
        // 3.
        Save s = save();
        int wins = 0;
        for (int seed = 1; seed <= 6; seed++) {
            World w = new World(s, NO_FX, true, seed, 1);
            w.vulnerable = true;
            for (int f = 0; f < 60 * 300 && !w.finished && !w.dead; f++) w.update(1 / 60f, 0);
            if (w.finished) wins++;
            assertTrue(w.runCoins + Data.winBonus(1, 1) >= Data.tunePrice(0, 3, 0));
        }
        assertTrue(wins >= 4);
    }
}
