/*
 * Jobs MainActivity hands to its executors or the UI thread, chosen by code: 6 launches the game,
 * 7 probes the GPU's texture format, 11 loads the last crash report for the crash-log dialog,
 * 13 fetches the launcher config again. Codes 0, 10 and 12 belong to the play flow: 0 syncs the
 * vehicles in the background, 10 runs the checks before a launch, 12 checks the game data again.
 */
package app.launcher;

import com.dornevio.launcher.ui.MainActivity;

import org.json.JSONObject;

import app.layout.ApiClient;
import app.layout.CrashReport;
import app.layout.ExitInfoRecorder;
import app.layout.MainResultTask;
import app.layout.SwitchRunnable;

public final class MainTask implements Runnable, ModelRequest {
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
            case 0:
                // First ready result: bring the vehicle files up to date in the background.
                activity.syncVehicles(true, null);
                return;
            case 10:
                prepareLaunch(activity);
                return;
            case 12:
                activity.gameInstall.startFullCheck();
                return;
            default:
        }
    }

    /**
     * The play pipeline after the game data is ready: no foreign files, models and vehicles synced,
     * then the launch config from the server. With voice chat on and no microphone permission, the
     * server is held until the permission answer; otherwise it is connected at once. Each step shows
     * its own error and stops the pipeline.
     */
    private void prepareLaunch(MainActivity activity) {
        if (!activity.checkForeignFiles()) return;
        if (!activity.syncModels(this)) return;
        if (!activity.syncVehicles(false, this)) return;
        LaunchConfig server;
        try {
            activity.launcherSettings.verifyApiUrl();
            server = new LaunchConfig(new ApiClient().request("GET", "/api/launch/config", null, LauncherPrefs.cachedToken));
        } catch (Exception e) {
            LauncherUtils.appendLog("GAME_CLIENT_READY", "launch config failed: " + e);
            activity.showError(e instanceof app.layout.HttpException
                    ? ((app.layout.HttpException) e).userMessage()
                    : MainActivity.loadErrorMessage("c\u1ea5u h\u00ecnh v\u00e0o game", e));
            return;
        }
        if (activity.launcherSettings.prefs.getBoolean("voice_chat", true)
                && activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.pendingServer = server;
            activity.voicePermissionRequested = true;
            activity.runOnUiThread(() -> app.layout.LauncherUtils.requestPermissionsCompat(activity,
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, MainActivity.REQ_RECORD_AUDIO));
            return;
        }
        activity.connectToServer(server);
    }

    /** Progress of the model and vehicle syncs, shown as the detail line (at most 4 times a second). */
    private long lastProgressMillis;

    @Override
    public final void onProgress(boolean downloading, int done, int total, long bytes, long totalBytes) {
        long now = android.os.SystemClock.elapsedRealtime();
        if (done < total && now - lastProgressMillis < 250) return;
        lastProgressMillis = now;
        String text = downloading
                ? "\u0110ANG T\u1ea2I FILE " + done + "/" + total + " \u00b7 " + app.layout.LauncherUtils.formatPercent(bytes, totalBytes) + "%"
                : "\u0110ANG KI\u1ec2M TRA FILE " + done + "/" + total;
        activity.pendingFileLabel = text;
        activity.runOnUiThread(new TextTask(activity, text, 1));
    }
}
