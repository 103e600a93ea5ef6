package de.raltevik.wasteland;

import java.util.Locale;
import java.util.Random;

/** Mission rules: eight types, each a figure World counts in one run; targets follow from type
 *  and tier alone, crates from seed, tier, slot and index, so the server can replay both. */
final class Missions {
    private Missions() {}

    /** Types in the order of GameView.MISSION_ICON. */
    static final int KILLS = 0, MILES = 1, CHAIN = 2, DRIFTS = 3, BARRELS = 4, ELECTRO = 5,
            COINS = 6, SMASH = 7, TYPES = 8;

    // Ziel = Basis + Schritt * Stufe / Teiler; ab Stufe 30 waechst es nicht weiter
    private static final int[] BASE = {30, 1, 6, 2, 2, 1, 100, 2};
    private static final int[] STEP = {10, 1, 1, 1, 1, 1, 40, 1};
    private static final int[] DIV = {1, 2, 1, 2, 2, 5, 1, 3};
    private static final int MAX_TIER = 30;

    /** Crate coin rewards 0-3. */
    static final int[] CRATE_COINS = {100, 250, 500, 1000};

    static int target(int type, int tier) {
        int t = Math.min(Math.max(tier, 0), MAX_TIER);
        return BASE[type] + STEP[type] * t / DIV[type];
    }

    /** Draws a type that no slot holds, the slot's own included; the target follows from type and the save's tier. */
    static void newMission(Save s, int slot, Random r) {
        int[] free = new int[TYPES];
        int n = 0;
        for (int t = 0; t < TYPES; t++) {
            boolean taken = false;
            for (int k = 0; k < s.mType.length; k++) if (s.mType[k] == t) taken = true;
            if (!taken) free[n++] = t;
        }
        int type = free[r.nextInt(n)];
        s.mType[slot] = type;
        s.mTarget[slot] = target(type, s.mTier);
        s.mDone[slot] = false;
    }

    /** The run's figure for a mission type. */
    static int value(World w, int type) {
        switch (type) {
            case KILLS: return w.kills;
            case MILES: return (int) (w.pos / World.MILE);
            case CHAIN: return w.maxChain;
            case DRIFTS: return w.drifts;
            case BARRELS: return w.barrelsShot;
            case ELECTRO: return w.electroBombers;
            case COINS: return w.runCoins;
            case SMASH: return w.nitroSmash;
            default: return 0;
        }
    }

    static String text(int type, int n) {
        switch (type) {
            case KILLS: return "Erledige " + n + " Zombies in einer Fahrt";
            case MILES: return "Fahre " + n + (n == 1 ? " Meile" : " Meilen") + " in einer Fahrt";
            case CHAIN: return "Schaffe eine " + n + "er-Kette";
            case DRIFTS: return "Schaffe " + n + (n == 1 ? " Drift" : " Drifts") + " in einer Fahrt";
            case BARRELS: return "Sprenge " + n + (n == 1 ? " Fass" : " Fässer") + " mit dem MG";
            case ELECTRO: return "Erledige " + n + " Bomber mit dem Elektroschock";
            case COINS: return "Sammle " + n + " Münzen in einer Fahrt";
            case SMASH: return "Zerlege " + n + (n == 1 ? " Hindernis" : " Hindernisse") + " mit Nitro";
            default: return "";
        }
    }

    // ---- Kisten ----

    /** 64-bit FNV-1a over the id's characters. */
    static long seedOf(String playerId) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < playerId.length(); i++) {
            h ^= playerId.charAt(i);
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** Reward of crate i (0-2) for a claim in the slot at the tier: 0-3 coins (rising), 4 nitro,
     *  5 electro, 6 repair. */
    static int rollCrate(long seed, int tier, int slot, int i) {
        long z = seed + 0x9e3779b97f4a7c15L * (1 + tier * 9L + slot * 3L + i);
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z ^= z >>> 31;
        int p = (int) ((z >>> 1) % 100);
        // 30 % 100, 22 % 250, 12 % 500, 6 % 1000 Muenzen; je 10 % Nitro, Elektro, Reparatur
        if (p < 30) return 0;
        if (p < 52) return 1;
        if (p < 64) return 2;
        if (p < 70) return 3;
        return 4 + (p - 70) / 10;
    }

    static void applyCrate(Save s, int reward) {
        if (reward <= 3) s.coins += CRATE_COINS[reward];
        else s.pw[reward - 4]++;
    }

    static String crateText(int reward) {
        if (reward <= 3) return String.format(Locale.GERMANY, "%,d Münzen", CRATE_COINS[reward]);
        return "1× " + Data.PW_NAMES[reward - 4];
    }
}
