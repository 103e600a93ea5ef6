package de.raltevik.wasteland;

import java.util.Set;

/** Static tables of the game: cars, tuning, gun, upgrades, power-ups, shop and stages.
 *  Pure and deterministic, so the game server can replay the journal with the same prices. */
final class Data {
    private Data() {}

    // ---- Autos (Katalogindex 0-9; neuere Autos stehen hinten im Katalog) ----
    static final String[] CAR_NAMES = {
        "Rostlaube", "Pick-up", "Buggy", "Muscle Car", "Geländewagen",
        "Schulbus", "Kampfwagen", "Rallye", "Abschlepper", "Interceptor"};
    static final String[] CAR_DESC = {
        "Alt, laut, aber sie fährt.", "Robust und gutmütig.", "Leicht, flink und zerbrechlich.",
        "Viel Motor, wenig Bremse.", "Dicke Haut, breite Spur.", "Breit wie eine Wand aus Stahl.",
        "Gepanzert, schnell und breit.", "Für Drifts gebaut.", "Schwerer Haken, starke Nerven.",
        "Das Ende der Nahrungskette."};
    static final int[] CAR_PRICE = {0, 1200, 2500, 6000, 9000, 20000, 45000, 4000, 14000, 70000};
    /** Garage order by price: a permutation of the catalogue indices. */
    static final int[] CAR_ORDER = {0, 1, 2, 7, 3, 4, 8, 5, 6, 9};
    static final float[] CAR_HP = {150, 175, 125, 160, 220, 300, 270, 145, 250, 260};
    /** Factor on the target speed (World: 4400 units/s and more times this). */
    static final float[] CAR_SPEED = {1.00f, 1.02f, 1.10f, 1.16f, 1.04f, 0.95f, 1.14f, 1.10f, 1.03f, 1.20f};
    /** Factor on the steering rate. */
    static final float[] CAR_HANDLING = {1.00f, 0.95f, 1.30f, 1.05f, 0.95f, 0.80f, 1.05f, 1.40f, 0.95f, 1.25f};
    /** Half width in road units (x runs -1..1). */
    static final float[] CAR_HALF = {0.15f, 0.17f, 0.13f, 0.15f, 0.19f, 0.24f, 0.20f, 0.14f, 0.21f, 0.17f};

    static float statHandling(int car) { return bar(CAR_HANDLING[car], 0.6f, 1.5f); }
    static float statArmor(int car) { return bar(CAR_HP[car], 80f, 320f); }
    static float statSpeed(int car) { return bar(CAR_SPEED[car], 0.8f, 1.25f); }

    private static float bar(float v, float lo, float hi) {
        return Math.max(0f, Math.min(1f, (v - lo) / (hi - lo)));
    }

    // ---- Tuning je Auto: 0 Motor, 1 Panzerung, 2 Rammbock, 3 MG; Stufen 0-5 ----
    static final String[] TUNE_NAMES = {"Motor", "Panzerung", "Rammbock", "MG"};
    static final String[] TUNE_DESC = {
        "+4 % Tempo und mehr Beschleunigung je Stufe.",
        "+15 % Haltbarkeit und 5 % weniger Schaden je Stufe.",
        "12 % weniger Schaden beim Rammen je Stufe.",
        "Automatisches MG: mehr Reichweite, Feuerrate und Schaden je Stufe."};
    private static final float[] TUNE_FACTOR = {1.0f, 0.9f, 0.8f, 1.2f};

    /** Price of the step from level lv to lv + 1: grows with the car's price and the level. */
    static int tunePrice(int car, int slot, int lv) {
        float base = (100 + CAR_PRICE[car] / 50f) * TUNE_FACTOR[slot];
        return Math.round(base * (lv + 1) * (lv + 2) / 2f / 10f) * 10;
    }

    // ---- MG nach Stufe (0 = kein MG) ----
    /** Lock range = GUN_RANGE * 200 units. */
    static final float[] GUN_RANGE = {0, 20, 24, 28, 33, 40};
    /** Shots per second. */
    static final float[] GUN_RATE = {0, 1.5f, 2f, 2.5f, 3f, 4f};
    static final int[] GUN_DMG = {0, 1, 1, 1, 2, 2};

    // ---- Upgrades fuer alle Autos: 0 alte Panzerung (nicht mehr angeboten), 1 Nitro,
    //      2 Stern-Leiste, 3 Muenzmagnet, 4 Kettenblitz ----
    static final String[] UPG_NAMES = {"Panzerung", "Nitro-Tank", "Stern-Leiste", "Münzmagnet", "Kettenblitz"};
    static final String[] UPG_DESC = {
        "Jetzt im Tuning jedes Autos.",
        "Nitro hält 0,6 s länger je Stufe.",
        "Die Stern-Leiste füllt sich mit 1,5 Kills weniger je Stufe.",
        "+15 % Münzen je Stufe.",
        "Der Elektroschock trifft einen Zombie mehr je Stufe."};
    private static final int[] UPG_MAX = {5, 5, 6, 8, 4};
    private static final int[] UPG_BASE = {150, 200, 250, 150, 300};

    static int upgMax(int u) { return UPG_MAX[u]; }

    /** Price of the step from level lv to lv + 1. */
    static int upgPrice(int u, int lv) { return UPG_BASE[u] * (lv + 1) * (lv + 2) / 2; }

    static int electroBolts(int lv) { return 1 + lv; }

    // ---- Power-ups: 0 Nitro, 1 Elektroschock, 2 Reparatur ----
    static final String[] PW_NAMES = {"Nitro", "Elektroschock", "Reparatur"};
    static final String[] PW_DESC = {
        "Vollgas und unverwundbar, Hindernisse werden zerlegt",
        "Blitze grillen die nächsten Zombies",
        "Repariert 40 % der Panzerung"};
    static final int[] PW_PRICE = {60, 80, 100};
    static final int[] PW_COLOR = {-34278, -13058568, -11870592};

    // ---- Shop (Google Play): ein einmaliger Muenzbonus, dazu Muenzpakete ----
    static final String[] SHOP_ID = {"coin_bonus", "coins_small", "coins_medium", "coins_large"};
    static final String[] SHOP_NAME = {"Münzbonus", "Münzsack", "Münzkiste", "Münztresor"};
    static final String[] SHOP_DESC = {
        "Dauerhaft +50 % Münzen aus jeder Fahrt.",
        "5.000 Münzen sofort aufs Konto.",
        "30.000 Münzen sofort aufs Konto.",
        "80.000 Münzen sofort aufs Konto."};
    static final String[] SHOP_PRICE_HINT = {"2,99 €", "0,99 €", "4,99 €", "9,99 €"};
    static final boolean[] SHOP_ONCE = {true, false, false, false};
    /** Coins a pack credits (the server credits them; 0 for the once-only bonus). */
    static final int[] SHOP_COINS = {0, 5000, 30000, 80000};
    private static final float[] SHOP_MUL = {1.5f, 1f, 1f, 1f};

    static int shopIndex(String id) {
        for (int i = 0; i < SHOP_ID.length; i++) if (SHOP_ID[i].equals(id)) return i;
        return -1;
    }

    /** Coin factor of the active once-only items. */
    static float coinMul(Set<String> premium) {
        float m = 1f;
        for (int i = 0; i < SHOP_ID.length; i++)
            if (SHOP_ONCE[i] && premium.contains(SHOP_ID[i])) m *= SHOP_MUL[i];
        return m;
    }

    // ---- Etappen ----
    /** Stage 1 is one mile; each stage a quarter mile more, at most 6. */
    static float stageMiles(int stage) { return Math.min(1f + (stage - 1) * 0.25f, 6f); }

    /** Bonus for a won stage: per star, more for later stages. */
    static int winBonus(int stage, int stars) { return (30 + 20 * Math.min(stage, 100)) * stars; }
}
