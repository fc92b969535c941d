/*
 * Guards one splash check by request id. When posted and run, it stops that check's ApiClient and
 * its open connection, then reports the failure to the activity as a timeout.
 */
package app.layout;

import com.dornevio.launcher.ui.SplashActivity;

import java.net.HttpURLConnection;

/** The splash watchdog: aborts a check that is still running after its limit and reports a timeout. */
public final class TimeoutTask implements Runnable {
    public final SplashActivity activity;
    public final int requestId;
    public final String api;
    public final long timeoutMs;

    public TimeoutTask(SplashActivity activity, int requestId, String api, long timeoutMs) {
        this.activity = activity;
        this.requestId = requestId;
        this.api = api;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void run() {
        // A newer check has replaced this one, so this watchdog is stale and does nothing.
        if (!activity.isCurrentRequest(requestId)) {
            return;
        }
        ApiClient check = activity.versionCheck;
        if (check != null) {
            check.cancelled = true;
            HttpURLConnection conn = check.connection;
            if (conn != null) conn.disconnect();
        }
        // The message is the limit in whole seconds: 15000 ms gives "15 s". Status 0 is passed
        // because no HTTP status was received.
        activity.onCheckFailed(requestId, api, new HttpException("timeout", timeoutMs / 1000L + " s", 0));
    }
}
