package de.raltevik.wasteland;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Scheduled update check; installs only while the app is neither in the
 * foreground nor in a run.
 */
public class UpdateJob extends JobService {

    @Override public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the network check and install run on their own
        // thread.
        new Thread(() -> {
            try {
                if (Updater.check(getApplicationContext()) && !MainActivity.foreground && !MainActivity.inRun) {
                    Updater.install(getApplicationContext());
                }
            } catch (Exception ignored) {}
            jobFinished(params, false);
        }, "update-job").start();
        // The job keeps running until jobFinished is called.
        return true;
    }

    /**
     * Asks the system to reschedule the job if it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
