package app.launcher;

import android.content.Context;

/**
 * Runs before the vehicle fetcher starts: it sets the API base that the fetcher's list request
 * uses from the prefs, as every other network step does first.
 */
public final class StartupTask implements Runnable {
    public final Context context;

    public StartupTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        new LauncherPrefs(context).verifyApiUrl();
    }
}
