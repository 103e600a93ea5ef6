// Stand-in for Play Games sign-in (not available in this build): one fixed player. Sign-in always
// succeeds; the server code "play:<name>" is what the game server stand-in (GameServer) resolves
// to that player.
package de.raltevik.wasteland;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

final class PlayGamesStandIn implements Play.Games {
    static final String PLAYER = "Spieler 1";

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean signedIn;

    @Override public void check(Activity a, Play.Result<Boolean> r) {
        boolean ok = signedIn;
        main.post(() -> r.done(ok));
    }

    @Override public void signIn(Activity a, Play.Result<Boolean> r) {
        signedIn = true;
        main.post(() -> r.done(true));
    }

    @Override public void serverCode(Activity a, Play.Result<String> r) {
        String code = signedIn ? "play:" + PLAYER : null;
        main.post(() -> r.done(code));
    }
}
