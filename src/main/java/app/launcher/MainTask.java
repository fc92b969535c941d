/*
 * Jobs MainActivity hands to its executors or the UI thread, chosen by code: 6 launches the game,
 * 7 probes the GPU's texture format, 11 loads the last crash report for the crash-log dialog,
 * 13 fetches the launcher config again. Codes 0, 10 and 12 belong to the play flow.
 */
package app.launcher;

import com.dornevio.launcher.ui.MainActivity;

import org.json.JSONObject;

import app.layout.ApiClient;
import app.layout.CrashReport;
import app.layout.ExitInfoRecorder;
import app.layout.MainResultTask;
import app.layout.SwitchRunnable;

public final class MainTask implements Runnable {
    public final MainActivity activity;
    public final int code;

    public MainTask(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (code) {
            case 6:
                MainActivity.launchGame(activity);
                return;
            case 7:
                // The texture family decides which game-data variant the patcher fetches.
                try {
                    String format = LauncherUtils.queryTextureFormat();
                    activity.launcherSettings.saveGpuFormat(format);
                    LauncherUtils.appendLog("GPU", "texture format " + format);
                } catch (Throwable e) {
                    LauncherUtils.appendLog("GPU", "probe failed: " + e);
                }
                return;
            case 11: {
                CrashReport report = ExitInfoRecorder.lastReport(activity.getApplicationContext());
                activity.runOnUiThread(new SwitchRunnable(activity, 8, report));
                return;
            }
            case 13:
                try {
                    activity.launcherSettings.verifyApiUrl();
                    JSONObject config = new ApiClient().request("GET", "/api/launcher/config?platform=android", null, null);
                    activity.runOnUiThread(new MainResultTask(activity, config, 0));
                } catch (Exception e) {
                    LauncherUtils.appendLog("CONFIG", "refresh failed: " + e);
                }
                return;
            default:
                // --- play (codes 0, 10, 12) ---
        }
    }
}
