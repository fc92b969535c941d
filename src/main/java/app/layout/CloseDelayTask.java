package app.layout;

import app.launcher.LauncherPrefs;
import app.launcher.TaskRunnable;

import com.dornevio.launcher.ui.SplashActivity;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The splash version check, run on its own daemon thread. LOCATE_API reaches the API through the
 * base LauncherPrefs chose and reads the launcher config; CHECK_VERSION asks for the latest release
 * when the config requires a newer launcher than this one. The result goes back to the main thread,
 * where SplashActivity drops it if the request is no longer current.
 */
public final class CloseDelayTask implements Runnable {
    public final SplashActivity activity;
    public final int requestId;
    public final ApiClient client;
    public final boolean resetCounter;

    public CloseDelayTask(SplashActivity activity, int requestId, ApiClient client, boolean resetCounter) {
        this.activity = activity;
        this.requestId = requestId;
        this.client = client;
        this.resetCounter = resetCounter;
    }

    @Override
    public void run() {
        String api = "LOCATE_API";
        try {
            String token = LauncherPrefs.cachedToken;
            JSONObject config = client.request("GET", "/api/launcher/config?platform=android", null, token);
            api = "CHECK_VERSION";
            JSONObject launcher = config.optJSONObject("launcher");
            int current = UpdateManager.getAppVersionCode(activity);
            JSONObject release = null;
            if (launcher != null && launcher.optInt("minVersionCode", 0) > current) {
                release = client.request("GET", "/api/launcher/latest?platform=android", null, null);
                if (release.optInt("versionCode", 0) <= current) {
                    throw new HttpException("no_release", "latest " + release.optInt("versionCode", 0), 0);
                }
            }
            final JSONObject result = release;
            activity.runOnUiThread(() -> activity.onCheckSucceeded(requestId, config, result));
        } catch (HttpException e) {
            // A token the server no longer accepts: the session has expired.
            if (e.statusCode == 401 && LauncherPrefs.cachedToken != null) {
                activity.runOnUiThread(new TaskRunnable(requestId, 2, activity));
                return;
            }
            fail(api, e);
        } catch (IOException | RuntimeException e) {
            fail(api, e instanceof IOException ? (IOException) e : new IOException(e.toString(), e));
        }
    }

    public void fail(String api, IOException e) {
        activity.runOnUiThread(() -> activity.onCheckFailed(requestId, api, e));
    }
}
