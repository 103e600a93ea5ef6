package de.raltevik.wasteland;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Google Play billing and Play Games sign-in, only where Google Play installed the app
 * (installer package com.android.vending); elsewhere both are null and the shop stays hidden.
 * Both services are not available in this build: the stand-ins in stubs/ take their place.
 */
final class Play {
    interface Result<T> { void done(T value); }

    interface BillingListener {
        void onReady();
        void onPurchased(String product, String purchaseToken);
        void onPending(String product);
        void onFailed(String why);
    }

    interface Billing {
        void start(Activity a, BillingListener l);
        void stop();
        String price(String id);
        void buy(Activity a, String id, String accountId);
        void finish(String product, String token, boolean consume);
    }

    interface Games {
        void check(Activity a, Result<Boolean> r);
        void signIn(Activity a, Result<Boolean> r);
        void serverCode(Activity a, Result<String> r);
    }

    static final String STORE = "com.android.vending";

    private static Billing billing;
    private static Games games;

    /** Called by MainActivity before it creates GameView: reads the installer package. */
    @SuppressWarnings("deprecation")
    static void init(Context c) {
        PackageManager pm = c.getPackageManager();
        String installer = null;
        try {
            installer = Build.VERSION.SDK_INT >= 30
                    ? pm.getInstallSourceInfo(c.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(c.getPackageName());
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // not installed through a store
        }
        boolean play = STORE.equals(installer);
        billing = play ? new PlayBillingStandIn() : null;
        games = play ? new PlayGamesStandIn() : null;
    }

    static Billing billing() { return billing; }

    static Games games() { return games; }

    private Play() {}
}
