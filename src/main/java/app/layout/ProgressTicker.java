package app.layout;

import com.dornevio.launcher.ui.SplashActivity;

/** Shows how long the splash check has waited, out of its limit, and runs again every second. */
public final class ProgressTicker implements Runnable {
    public final int kind;
    public final SplashActivity activity;

    public ProgressTicker(int kind, SplashActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        long elapsed = (System.currentTimeMillis() - activity.startedAtMillis) / 1000L;
        activity.subtitleText.setText("\u0110\u00e3 ch\u1edd " + elapsed + " / " + activity.timeoutMillis / 1000L + " gi\u00e2y");
        activity.mainHandler.postDelayed(this, 1000L);
    }
}
