package de.raltevik.wasteland;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android side of the shop: buy via Google Play Billing, be recognised via
 * Play Games (including the account prompt for a second device) and hand the
 * purchase token to the server, which verifies it and stores the reward.
 */
final class Store implements Play.BillingListener {

    /** Save flag that shows the shop without billing; buying stays off. */
    static final String PREVIEW = "shop_preview";

    interface Host {
        MainActivity activity();
        Save save();
        /** Guards the save's identity fields; take it before editing them. */
        Object lock();
        /** Rebuild the shop UI. */
        void refresh();
        /** Ask which account this device should use. */
        void askLink(String remoteName, JSONObject remoteSave);
    }

    private final Host host;
    final Play.Billing billing;
    final Play.Games games;

    String msg = "";
    boolean msgBad;
    boolean linking;   // true while a link request runs
    String buying;

    private final java.util.ArrayList<String[]> open = new java.util.ArrayList<>(); /* product, purchaseToken */
    private boolean busy;   // one verification at a time
    private boolean ready;
    private String linkTicket; /* non-null while the server waits for the pick. */

    Store(Host host) {
        this.host = host;
        billing = Play.billing();
        games = Play.games();
    }

    /** Whether the shop is shown: billing available, or the preview flag set. */
    boolean shop() { return billing != null || preview(); }

    /** Preview: no billing, but the save carries the preview flag. */
    boolean preview() { return billing == null && host.save().flags.contains(PREVIEW); }

    /** Whether billing has reported ready. */
    boolean ready() { return ready; }

    void start() {
        if (billing != null) billing.start(host.activity(), this);
        // Links silently once Play Games reports a signed-in player and the save has no linked
        // name yet.
        if (games != null) games.check(host.activity(), ok -> { if (ok && host.save().playName.isEmpty()) link(false); });
    }

    void stop() { if (billing != null) billing.stop(); }

    /** The price Google Play names, or our local estimate before the catalogue arrives. */
    String price(int i) { String p = billing != null ? billing.price(Data.SHOP_ID[i]) : null; return p != null ? p : Data.SHOP_PRICE_HINT[i]; }

    boolean linked() { return !host.save().playName.isEmpty(); }

    /**
     * Only one purchase flow at a time; buying is cleared by onPending, onFailed or the server
     * response.
     */
    boolean canBuy() { return ready && linked() && buying == null; }

    /** Whether a once-only entry is already active, so the UI can grey it out. */
    boolean owned(int i) { return Data.SHOP_ONCE[i] && host.save().premium.contains(Data.SHOP_ID[i]); }

    void buy(int i) {
        if (billing == null || buying != null || owned(i)) return;
        if (host.save().token.isEmpty()) { note("Einmal online spielen, dann ist der Shop bereit.", true); return; }
        // No purchase without a linked Google Play account.
        if (!linked()) { note("Bitte zuerst dein Google-Konto verknüpfen.", true); return; }
        buying = Data.SHOP_ID[i];
        note("", false);
        billing.buy(host.activity(), buying, accountId(host.save().playerId));
    }

    private void note(String text, boolean bad) { msg = text; msgBad = bad; }

    /** Obfuscated account id for billing: SHA-256 of the player id as lowercase hex, or "" on failure. */
    static String accountId(String playerId) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest(playerId.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception e) { return ""; }
    }

    /* ----- listener ------------------------------------------------------- */

    @Override public void onReady() { ready = true; }

    @Override public void onPurchased(String product, String purchaseToken) {
        // Billing can report the same purchase token more than once; a token already queued is
        // ignored, so each purchase is verified and finished only once.
        for (String[] p : open) if (p[1].equals(purchaseToken)) return;   /* seen before */
        open.add(new String[] {product, purchaseToken});
        note("Kauf wird bestätigt …", false);
        deliver();
    }

    @Override public void onPending(String product) {
        buying = null;
        note("Zahlung ausstehend – der Artikel kommt, sobald Google Play sie bestätigt.", false);
    }

    @Override public void onFailed(String why) {
        buying = null;
        // A null reason clears the message without marking it as an error.
        note(why == null ? "" : "Kauf nicht möglich: " + why, why != null);
    }

    /* ----- delivery ------------------------------------------------------- */

    /** Verify and deliver open purchases, oldest first; only finish them at Google Play
     *  after the server credited. One verification at a time. */
    void deliver() {
        // deliver() is reached from several places (new purchase, link, previous success); busy
        // keeps a second request from starting for the same head entry.
        if (open.isEmpty() || busy) return;
        final String[] p = open.get(0);
        JSONObject body;
        final Save save = host.save();
        synchronized (host.lock()) {   // another thread may edit the identity under this lock
            // Without a token the purchase stays queued and busy stays false, so a later deliver()
            // can still send it.
            if (save.token.isEmpty()) return;
            try {
                body = new JSONObject().put("id", save.playerId).put("token", save.token)
                    .put("product", p[0]).put("purchaseToken", p[1]);
            } catch (JSONException e) { return; }
        }
        // Set only after the body is built, so the early returns above never leave busy stuck.
        busy = true;

        Cloud.callAsync("purchase", body, r -> {
            busy = false;
            buying = null;
            int i = Data.shopIndex(p[0]);
            // A missing JSON body always counts as retryable; otherwise the server's "retry" flag
            // wins, defaulting to true for no network (code 0) or any 5xx.
            boolean retry = r.json == null || r.json.optBoolean("retry", r.code == 0 || r.code >= 500);
            if (r.code == 200) {
                // p is the same array taken from the queue, so the identity-based remove finds it.
                open.remove(p);
                // Finish only after the server credited; consumables are consumed.
                billing.finish(p[0], p[1], i >= 0 && !Data.SHOP_ONCE[i]);
                note(i >= 0 ? "Danke! " + Data.SHOP_NAME[i]
                        + (Data.SHOP_ONCE[i] ? " ist aktiv." : " gutgeschrieben.") : "Danke!", false);
                host.refresh();
                deliver();   // the next purchase in the queue
            } else if (r.json != null && r.json.optBoolean("link")) {
                note("Bitte dein Google-Konto verknüpfen – danach wird der Kauf gutgeschrieben.", true);
            } else if (r.code == 202) {
                // Dropped from the queue without finishing at Google Play.
                open.remove(p);
                note("Zahlung ausstehend – der Artikel kommt, sobald Google Play sie bestätigt.", false);
            } else if (retry) {
                // Kept in the queue for a later attempt.
                note("Kauf noch nicht bestätigt (" + (r.code == 0 ? "kein Netz" : "Server")
                    + "). Wird automatisch nachgeholt.", true);
            } else {
                // Rejected by the server: drop it so it does not hold back the rest of the queue.
                open.remove(p);
                // Rejected by the server: dropped so it does not hold up the rest of the queue.
                note("Kauf abgelehnt: " + (r.json != null ? r.json.optString("error") : "HTTP " + r.code), true);
                deliver();   // the next purchase in the queue
            }
        });
    }

    /* ----- account link --------------------------------------------------- */

    void link(boolean explicit) {
        if (games == null || linking) return;
        if (host.save().token.isEmpty()) { if (explicit) note("Einmal online spielen, dann kannst du verknüpfen.", true); return; }
        linking = true;
        note(explicit ? "Verbinde mit Google Play …" : "", false);
        Play.Result<Boolean> result = ok -> {
            if (!ok) { linking = false; if (explicit) note("Anmeldung bei Google Play fehlgeschlagen.", true); return; }
            games.serverCode(host.activity(), code -> {
                if (code == null) { linking = false; if (explicit) note("Google Play hat keinen Code geliefert.", true); return; }
                send(put(base(), "code", code), explicit);
            });
        };
        // Only an explicit request opens the sign-in; otherwise go straight for the server code.
        if (explicit) {
            games.signIn(host.activity(), result);
            return;
        }
        // The silent path skips the sign-in UI, and its failures show no message.
        result.done(true);
    }

    void choose(boolean adopt) {
        if (linkTicket == null) return;
        JSONObject body = put(put(base(), "ticket", linkTicket), "choice", adopt ? "adopt" : "keep");
        // Cleared before sending so a repeated choose() does nothing.
        linkTicket = null;
        linking = true;
        send(body, true);
    }

    void cancelLink() { linkTicket = null; linking = false; }

    private JSONObject base() {
        Save s = host.save();
        synchronized (host.lock()) {
            return put(put(new JSONObject(), "id", s.playerId), "token", s.token);
        }
    }

    /**
     * Turns the checked JSONException into an unchecked one so put() calls can be chained.
     */
    private static JSONObject put(JSONObject o, String k, String v) {
        try { return o.put(k, v); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private void send(JSONObject body, boolean explicit) {
        Cloud.callAsync("link", body, r -> {
            // Cleared on every response, including an unknown status, so a new link can start.
            linking = false;
            if (r.code != 200 || r.json == null) {
                if (explicit) note(r.code == 503 ? "Google-Konten sind auf dem Server noch nicht eingerichtet."
                    : r.code == 0 ? "Kein Netz." : "Verknüpfen fehlgeschlagen (" + r.code + ").", true);
                return;
            }
            JSONObject res = r.json;
            String status = res.optString("status");
            Save s = host.save();
            if ("linked".equals(status)) {
                synchronized (host.lock()) {
                    s.playName = res.optString("name", "Google Play");
                    s.store();
                }
                note("Verknüpft mit " + s.playName + ".", false);
                deliver();   // purchases that could not be verified before
            } else if ("other".equals(status)) {
                // Kept for choose(); the server waits for the player's pick.
                linkTicket = res.optString("ticket");
                host.askLink(res.optString("name"), res.optJSONObject("other"));
            } else if ("adopted".equals(status)) {
                synchronized (host.lock()) {
                    // Replaces the local identity with the adopted account; the following
                    // deliver() sends purchases under the new id and token.
                    s.switchAccount(res.optString("id"), res.optString("token"),
                        res.optLong("seq"), res.optString("player"));
                    s.playName = res.optString("name", "Google Play");
                    s.store();
                }
                note("Spielstand geladen.", false);
                host.refresh();
                deliver();
            }
        });
    }
}
