/*
 * The main screen's repeating tasks. Kind 0 is the server poll: posted on the main thread, it
 * fetches the status on backgroundExecutor (kind 2) and shows it on the UI thread (kind 3), then
 * comes back after POLL_MILLIS. Kind 1 redraws the verify timer every second while it runs.
 */
package app.launcher;

import com.dornevio.launcher.ui.MainActivity;

import org.json.JSONObject;

import app.layout.ApiClient;
import vn.dornevio.game.R;

public final class TickerRunnable implements Runnable {
    /**
     * The server is polled every 30 seconds.
     */
    public static final long POLL_MILLIS = 30000L;
    public final MainActivity activity;
    public final int kind;
    /**
     * Only kind 3 (the default branch) reads status; the two-argument constructor leaves it null.
     */
    public final JSONObject status;

    public TickerRunnable(MainActivity activity, int kind) {
        this(activity, kind, null);
    }

    public TickerRunnable(MainActivity activity, int kind, JSONObject status) {
        this.activity = activity;
        this.kind = kind;
        this.status = status;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // An activity that is finishing or destroyed is not reposted, so the poll chain
                // stops here.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                try {
                    activity.backgroundExecutor.execute(new TickerRunnable(activity, 2));
                } catch (java.util.concurrent.RejectedExecutionException ignored) {
                    // If the executor refuses the task, the method returns before reposting, which
                    // ends polling for good.
                    return;
                }
                // Reposts this same kind 0 instance. The next poll is scheduled whether or not the
                // fetch has finished, so slow fetches can overlap.
                activity.mainHandler.postDelayed(this, POLL_MILLIS);
                return;
            case 1:
                // Clearing verifyTimerRunning stops the timer, because nothing reposts it.
                if (!activity.verifyTimerRunning) return;
                app.layout.LauncherUtils.setTextIfChanged(activity.statusText, activity.verifyElapsedText());
                activity.mainHandler.postDelayed(this, 1000L);
                return;
            case 2: {
                JSONObject result;
                try {
                    // Sets the API base before the request uses it.
                    activity.launcherSettings.verifyApiUrl();
                    result = new ApiClient().request("GET", "/api/server/status", null, null);
                } catch (Exception e) {
                    LauncherUtils.appendLog("SERVER_STATUS", String.valueOf(e.getMessage()));
                    // On failure an empty object is passed on, and kind 3 then shows offline.
                    result = new JSONObject();
                }
                // Network work stays on the executor; the result goes back to the UI thread as
                // kind 3.
                activity.runOnUiThread(new TickerRunnable(activity, 3, result));
                return;
            }
            default:
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // An answer without "online" (or a failed request) counts as offline.
                if (status.optBoolean("online")) {
                    activity.setTextWithColor(activity.serverStatusText,
                            "\u0110ang ho\u1ea1t \u0111\u1ed9ng", R.color.gn_green);
                    // For example, {"online":true,"players":12,"maxPlayers":100} shows "12/100".
                    // Any missing count shows as 0.
                    activity.setTextWithColor(activity.balanceText,
                            status.optInt("players", 0) + "/" + status.optInt("maxPlayers", 0), R.color.gn_ink);
                } else {
                    activity.setTextWithColor(activity.serverStatusText,
                            "Ngo\u1ea1i tuy\u1ebfn", R.color.gn_red);
                    activity.setTextWithColor(activity.balanceText, "\u2014", R.color.gn_ink);
                }
        }
    }
}
