package app.layout;

import android.os.SystemClock;

import com.dornevio.launcher.ui.MainActivity;

/**
 * Shows the launcher APK download on the main screen: while updateState is 3 it copies the
 * download's progress {done, total} into the activity twice a second, works out the speed and
 * redraws the panel.
 */
public final class UpdateProgressListener implements Runnable {
    public final MainActivity activity;
    public final long[] progress;

    public UpdateProgressListener(MainActivity activity, long[] progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.updateState != 3 || activity.isFinishing() || activity.isDestroyed()) return;
        long now = SystemClock.elapsedRealtime();
        long done = progress[0];
        if (activity.lastProgressMillis > 0 && now > activity.lastProgressMillis && done >= activity.bytesDone) {
            // Bytes per second over the last sample, smoothed with the one before.
            long sample = (done - activity.bytesDone) * 1000L / (now - activity.lastProgressMillis);
            activity.downloadSpeed = activity.downloadSpeed <= 0 ? sample : (activity.downloadSpeed + sample) / 2;
        }
        activity.lastProgressMillis = now;
        activity.lastSampleMillis = now;
        activity.bytesDone = done;
        if (progress[1] > 0) activity.bytesTotal = progress[1];
        activity.refreshUi(activity.gameInstall.state);
        activity.mainHandler.postDelayed(this, 500L);
    }
}
