package de.raltevik.wasteland;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Runs right after this app has been replaced: cleans up downloaded updates,
 * reschedules the update check and tells the player about the new version.
 */
public class UpdatedReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent i) {
        // Ignore any other broadcast.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) return;

        // Remove leftover update files.
        Updater.clean(new File(ctx.getFilesDir(), "updates"), null);

        // The update check is scheduled again after every replacement of the app.
        Updater.schedule(ctx);

        Updater.notify(ctx, 3, "Roadkill aktualisiert",
            "Version " + Updater.currentName(ctx) + " ist installiert – tippen, um weiterzuspielen.",
            Updater.launchIntent(ctx), true);
    }
}
