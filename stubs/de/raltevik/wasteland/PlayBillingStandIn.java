// Stand-in for Google Play Billing (not available in this build): no real purchases. It reports
// ready, knows no prices and ends every purchase unpaid through onFailed; only a test marks a
// purchase paid, by calling Store.onPurchased itself.
package de.raltevik.wasteland;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class PlayBillingStandIn implements Play.Billing {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Play.BillingListener listener;
    /** Purchase tokens handed to finish(). */
    final List<String> finished = new ArrayList<>();

    @Override public void start(Activity a, Play.BillingListener l) {
        listener = l;
        main.post(l::onReady);
    }

    @Override public void stop() { listener = null; }

    @Override public String price(String id) { return null; }

    @Override public void buy(Activity a, String id, String accountId) {
        Play.BillingListener l = listener;
        if (l != null) main.post(() -> l.onFailed("Google Play ist hier nicht verfügbar"));
    }

    @Override public void finish(String product, String token, boolean consume) { finished.add(token); }
}
