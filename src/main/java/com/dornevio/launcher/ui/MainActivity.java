/*
 * Drives the launcher's main screen. onCreate builds the whole view tree in code, and the activity
 * then listens to the shared UpdateManager as a ResultListener, redrawing the progress card from
 * each Result in refreshUi. A second state machine, updateState, covers downloading and installing
 * a newer launcher APK, and it takes over that same card whenever it is not 1. Before the game
 * starts, tasks on single-thread executors check for foreign files, sync models and vehicles, and
 * write the client settings. launchGame then hands over to the SAMP activity. The listener is
 * added in onStart and removed in onStop, so results reach the screen only while it is visible.
 */
package com.dornevio.launcher.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldarex.mobile.game.SAMP;

import app.launcher.ButtonListener;
import app.launcher.ClipOutlineProvider;
import app.launcher.DownloadCache;
import app.launcher.HeaderView;
import app.launcher.IniFile;
import app.launcher.LaunchConfig;
import app.launcher.LauncherPrefs;
import app.launcher.LauncherTopBar;
import app.launcher.LauncherUtils;
import app.launcher.MainTask;
import app.launcher.ModelRequest;
import app.launcher.PlaceholderLoader;
import app.launcher.ResultListener;
import app.launcher.SettingsDialog;
import app.launcher.SettingsIniWriter;
import app.launcher.TextFormat;
import app.launcher.TextTask;
import app.launcher.TickerRunnable;
import app.launcher.VehicleManifest;
import app.launcher.VehicleSyncResult;
import app.layout.ActionButton;
import app.layout.AnimationHolder;
import app.layout.ApiClient;
import app.layout.BackgroundTask2;
import app.layout.BaseActivity;
import app.layout.DownloadState;
import app.layout.FileEntry;
import app.layout.GameFiles;
import app.layout.InstallJournal;
import app.layout.ManifestFile;
import app.layout.ModelDownloader;
import app.layout.StatusFormatter;
import app.layout.SwitchRunnable;
import app.layout.UpdateManager;
import app.layout.VehicleDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import vn.dornevio.game.R;

/**
 * Implements ResultListener so UpdateManager can push each DownloadState here. Most state lives in public
 * fields, which the helper objects that receive this activity in their constructors can reach
 * directly.
 */
public final class MainActivity extends BaseActivity implements ResultListener {
    /**
     * Request code checked in onActivityResult after the user returns from the install-permission
     * screen; only then is the stored APK tried again.
     */
    private static final int REQ_MANUALLY_INSTALL = 8421;
    /**
     * Request codes for the notification and microphone prompts. onRequestPermissionsResult acts
     * on them only while the matching requested flag below is set.
     */
    private static final int REQ_POST_NOTIFICATIONS = 7401;
    public static final int REQ_RECORD_AUDIO = 7402;
    public ActionButton actionButton;
    public ActionButton pauseButton;
    /**
     * Set at the end of the view construction in onCreate. refreshUi and cancelVerifyTimer skip
     * all view work until then, because the TextView and button fields are still null.
     */
    public boolean uiBuilt;
    /**
     * True between onStart and onStop; launchGame only flags the launch while it is false.
     */
    public boolean inForeground;
    /**
     * While true, onResult watches each install result and, depending on the mapped state, starts
     * the integrity check, keeps waiting or drops the request.
     */
    public boolean integrityPending;
    /**
     * Limits the mismatch log line and the notification request to one per pending check.
     */
    public boolean integrityAlerted;
    /**
     * Each flag is set just before its prompt is shown, so a permission result is handled only for
     * a prompt this activity raised.
     */
    public boolean notificationPermissionRequested;
    public boolean voicePermissionRequested;
    /**
     * Server held while the microphone prompt is open. onRequestPermissionsResult takes it, clears
     * the field and then connects, so each held server is used at most once.
     */
    public LaunchConfig pendingServer;
    /**
     * Set when launchGame runs in the background. onStart posts the launch task again while it is
     * true, and launchGame clears it once it proceeds.
     */
    public boolean launchPendingInBackground;
    /**
     * Last downloaded update APK. startApkDownload installs it directly, instead of downloading
     * again, when its name matches the current release's versionCode.
     */
    public File downloadedApk;
    /**
     * Progress counters of the APK download, read by refreshUi on the UI thread; volatile makes
     * writes from another thread visible there. A bytesTotal of 0 or less means the size is
     * unknown.
     */
    public volatile long bytesDone;
    public volatile long bytesTotal;
    /**
     * Bytes per second shown in the download panel and used for the time estimate; 0 hides the
     * speed part.
     */
    public long downloadSpeed;
    public long downloadStartMillis;
    /**
     * Reset to -1 at the start of each download.
     */
    public long lastProgressMillis;
    public volatile long lastSampleMillis;
    /**
     * Reason shown in the failed-update panel; null falls back to a generic text. Cleared when a
     * new download or install starts.
     */
    public String statusMessage;
    /**
     * Set in onStop while an install is running, so onStart can tell that the user came back from
     * the system installer and can offer the update button again.
     */
    public boolean installPendingOnResume;
    /**
     * elapsedRealtime of the last config applied or requested; onStart refetches only after 60
     * seconds have passed.
     */
    public long lastConfigFetchMillis;
    /**
     * Label shown in the file-name slot while files differ and the result carries no message of
     * its own; cleared after a successful model sync.
     */
    public volatile String pendingFileLabel;
    public long lastRefreshMillis;
    /**
     * One-shot guard: the first mismatch result submits a task to uiExecutor, later mismatches do
     * not.
     */
    public boolean mismatchScanStarted;
    /**
     * While the verify timer runs, refreshUi keeps both buttons disabled and shows
     * verifyStatusText and the elapsed time over the normal texts; verifyStartMillis is where that
     * count starts.
     */
    public boolean verifyTimerRunning;
    public long verifyStartMillis;
    public SettingsDialog settingsDialog;
    public LauncherPrefs launcherSettings;
    public UpdateManager gameInstall;
    /**
     * Last config passed to applyConfig; its launcher.latest object becomes latestRelease, which
     * hasNewerApk checks.
     */
    public JSONObject launcherConfig;
    public JSONObject latestRelease;
    public LauncherTopBar topBar;
    public TextView serverStatusText;
    public TextView balanceText;
    public TextView settingsSummaryText;
    public LinearLayout newsContainer;
    public TextView statusText;
    public TextView percentText;
    public TextView detailText;
    public TextView fileNameText;
    public TextView userNameText;
    public TextView greetingText;
    public LinearLayout userBadge;
    public ProgressBar progressBar;
    /**
     * Each executor has one thread, so tasks given to the same executor run one after another in
     * submission order. onDestroy shuts all of them down.
     */
    public final ExecutorService launchExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService uiExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Decoded news images keyed by image URL. newsItem uses a hit at once and starts a load only
     * on a miss.
     */
    public final HashMap bitmapCache = new HashMap<>();
    /**
     * compareAndSet in startVerification lets only the first call submit its task; this class only
     * ever sets the flag to true.
     */
    public final AtomicBoolean updateRequestedFlag = new AtomicBoolean();
    /**
     * Main-looper handler for the poll and elapsed-time tickers; onDestroy drops every callback
     * queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onStart and removed in onStop, so it runs only while the screen is visible.
     */
    public final TickerRunnable pollRunnable = new TickerRunnable(this, 0);
    /**
     * Build id for which the notification request was last made. -1 means none, and result state 8
     * resets it so the next build change counts as new.
     */
    public int lastBuildId = -1;
    // 1 = no APK update, 2 = update offered, 3 = downloading, 4 = installing, 5 = failed
    public int updateState = 1;
    /**
     * Runs both the task submitted from onCreate and the APK download, so a download waits behind
     * that first task.
     */
    public final ExecutorService installExecutor = Executors.newSingleThreadExecutor();
    public final PlaceholderLoader placeholderLoader = new PlaceholderLoader();
    /**
     * Registry hash of the vehicle files. syncVehicles writes it from the server result or, on
     * failure, from the local registry files; it is empty until then.
     */
    public volatile String vehicleRegistry = "";
    public String verifyStatusText = "";
    /**
     * Posted one second after startIntegrityCheck; cancelVerifyTimer and onDestroy remove it.
     */
    public final TickerRunnable elapsedTicker = new TickerRunnable(this, 1);

    /**
     * Replaces this screen with the login screen. CLEAR_TOP drops the activities above it, and
     * finish removes the launcher so that back does not return here. Does nothing once the
     * activity is already finishing.
     */
    public static void openLogin(MainActivity activity) {
        if (!activity.isFinishing()) {
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(loginIntent);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            activity.finish();
        }
    }

    /**
     * Hands over to the game activity. In the background the launch is only flagged, and onStart
     * retries it. Otherwise the verify timer is stopped, the pending launch in TextViewHelper is
     * cleared under its lock and the vehicle fetcher is started. The launcher finishes right after
     * starting SAMP.
     */
    public static void launchGame(MainActivity activity) {
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        if (!activity.inForeground) {
            activity.launchPendingInBackground = true;
            LauncherUtils.appendLog("GAME_CLIENT_READY",
                    "launcher in the background: the game opens when it is back");
            return;
        }
        activity.launchPendingInBackground = false;
        activity.cancelVerifyTimer();
        // The shared lock keeps this clear from interleaving with other code that reads or sets
        // pendingLaunch under the same monitor.
        synchronized (app.layout.LauncherUtils.launchLock) {
            app.layout.LauncherUtils.pendingLaunch = null;
        }
        LauncherUtils.startVehicleFetcher(activity);
        Intent gameIntent = new Intent(activity, SAMP.class);
        // Reuse the running game task if there is one, else start a fresh task.
        Activity current = SAMP.getInstance();
        if (current != null && !current.isFinishing() && !current.isDestroyed()) {
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(gameIntent);
        activity.finish();
    }

    /**
     * Builds the user-facing load error. A message that already starts with the prefix the
     * fallback uses only gets the retry hint appended, so the prefix is not doubled. Otherwise the
     * prefix and hint wrap the asset name and the message, or the exception's simple class name
     * when the message is null.
     */
    public static String loadErrorMessage(String assetName, Exception error) {
        String msg = error.getMessage();
        if (msg != null && msg.startsWith("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c")) {
            return msg + " Ki\u1ec3m tra m\u1ea1ng r\u1ed3i b\u1ea5m V\u00c0O GAME l\u1ea1i.";
        }
        return "Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c " + assetName + " ("
                + (msg == null ? error.getClass().getSimpleName() : msg)
                + "). Ki\u1ec3m tra m\u1ea1ng r\u1ed3i b\u1ea5m V\u00c0O GAME l\u1ea1i.";
    }

    /**
     * Entry point of the update button. Without a qualifying release it shows only a long toast.
     * Otherwise it moves state 1 to 2 and hands over to startApkDownload, which may install an
     * already downloaded APK instead of downloading.
     */
    public final void requestUpdate() {
        if (!hasNewerApk()) {
            Toast.makeText(this,
                    "M\u00e1y ch\u1ee7 ch\u01b0a ph\u00e1t h\u00e0nh b\u1ea3n APK m\u1edbi. H\u00e3y t\u1ea3i GTA Network b\u1ea3n m\u1edbi nh\u1ea5t t\u1eeb Discord ho\u1eb7c website.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only 1 is promoted here; startApkDownload or installApk then set the state for the work
        // they start.
        if (updateState == 1) {
            updateState = 2;
        }
        startApkDownload();
    }

    /**
     * Stores a freshly fetched config and keeps the saved UI base URL in step with it. It then
     * recomputes whether the launcher must be updated and rebuilds part of an open settings
     * dialog. The update decision runs only when no download (3) or install (4) is in progress, so
     * those panels are not reset midway.
     */
    public final void applyConfig(JSONObject fetchedConfig) {
        launcherConfig = fetchedConfig;
        lastConfigFetchMillis = SystemClock.elapsedRealtime();
        // uiBaseUrl tu web: luu lai neu hop le, neu khong thi xoa gia tri cu.
        SharedPreferences prefs = launcherSettings.prefs;
        String baseUrl = "";
        String rawUrl = launcherConfig.optString("uiBaseUrl", "");
        if (rawUrl != null) {
            baseUrl = rawUrl.trim();
        }
        // The value is trimmed and every trailing slash is removed before the pattern check, so
        // for example "abc//" becomes "abc".
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // A matching URL is written only when it differs from the stored one. An empty or
        // non-matching value removes the stored key, so a config without a valid URL clears the
        // old one.
        if (LauncherPrefs.BASE_URL_PATTERN.matcher(baseUrl).matches()) {
            if (!baseUrl.equals(prefs.getString("ui_base_url", null))) {
                prefs.edit().putString("ui_base_url", baseUrl).apply();
            }
        } else if (prefs.contains("ui_base_url")) {
            prefs.edit().remove("ui_base_url").apply();
        }
        JSONObject update = launcherConfig.optJSONObject("launcher");
        latestRelease = update == null ? null : update.optJSONObject("latest");
        if (updateState != 3 && updateState != 4) {
            boolean outdated = hasNewerApk();
            if (!outdated) {
                JSONObject launcherSection = launcherConfig == null ? null : launcherConfig.optJSONObject("launcher");
                JSONObject resourcesSection = launcherConfig == null ? null : launcherConfig.optJSONObject("resources");
                app.layout.Manifest build = gameInstall.manifest;
                // The required version is the largest of three minimums, each 0 when absent:
                // launcher.minVersionCode, resources.minimumAppVersionCode and the build's
                // minAppVersion. For example 300, 320 and 0 give 320, which exceeds 311 and marks
                // the launcher outdated even when no newer release is offered.
                int requiredMin = Math.max(launcherSection == null ? 0 : launcherSection.optInt("minVersionCode", 0),
                        Math.max(resourcesSection == null ? 0 : resourcesSection.optInt("minimumAppVersionCode", 0),
                                build != null ? build.minimumAppVersionCode : 0));
                outdated = requiredMin > 311;
            }
            // An outdated launcher moves 1 to 2 but leaves 2 and 5 as they are. An up-to-date one
            // resets the state to 1, which also clears a failed update.
            if (outdated) {
                if (updateState == 1)
                    updateState = 2;
            } else {
                updateState = 1;
            }
            refreshUi(gameInstall.state);
        }
        // Drop the cached section 4 of an open settings dialog so it follows the new config.
        if (settingsDialog != null && settingsDialog.dialog.isShowing()) {
            SettingsDialog dialog = settingsDialog;
            View[] sections = dialog.sections;
            // Nulling the slot forces section 4 to be built again; it is rebuilt at once only when
            // that section is the one on screen.
            if (sections[4] != null) {
                sections[4] = null;
                if (dialog.selectedSection == 4) {
                    dialog.selectSection(4);
                }
            }
        }
    }

    /**
     * Prepares the client for the chosen server and returns true; if any step throws, it logs,
     * shows an error and returns false. The FPS limit is normalized through pickRefreshRate and
     * saved, SettingsIniWriter writes the settings for the server, and the task with code 6 is
     * posted to the UI thread.
     */
    public final boolean connectToServer(LaunchConfig server) {
        try {
            int refresh = LauncherUtils.snapFrameRate(launcherSettings.getFpsLimit());
            launcherSettings.prefs.edit().putInt("fps_limit", refresh).apply();
            SettingsIniWriter.writeSettings(gameInstall.getExternalDir(), server, launcherSettings);
            LauncherUtils.appendLog("GAME_CLIENT_READY",
                    "game server " + server.host + ":" + server.port + " name=" + server.name);
            runOnUiThread(new MainTask(this, 6));
            return true;
        } catch (Exception exception) {
            LauncherUtils.appendLog("FAILED", "GAME_CLIENT_READY " + exception);
            showError("Kh\u00f4ng th\u1ec3 chu\u1ea9n b\u1ecb client: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Called with each install Result while registered, and once from onStart with the current
     * one. It redraws first and then handles two side jobs: asking for notifications when a
     * state-4 result reports a changed build, and driving a pending integrity check.
     */
    @Override
    public final void onResult(DownloadState result) {
        refreshUi(result);
        int state = result.status;
        if (state == 8) {
            lastBuildId = -1;
        }
        // The build-id check limits the notification request to one per build, even when several
        // state-4 results report buildChanged.
        if (state == 4 && result.installed &&
                result.remoteInfo != null && lastBuildId != java.util.Objects.hashCode(result.remoteInfo.version)) {
            lastBuildId = java.util.Objects.hashCode(result.remoteInfo.version);
            if (integrityPending) integrityAlerted = true;
            requestNotificationPermission();
        }
        if (!integrityPending) return;
        // Mapped state 2 starts the check. State 3 logs the missing byte count and asks for
        // notifications once. States 1, 4 and 5 keep waiting. Any other state drops the pending
        // check without starting it.
        switch (app.layout.LauncherUtils.ordinal(result.status)) {
            case 2:
                integrityPending = false;
                startIntegrityCheck();
                return;
            case 3:
                if (!integrityAlerted) {
                    integrityAlerted = true;
                    LauncherUtils.appendLog("INTEGRITY",
                            "files differ from the server's list before the launch: " +
                                    app.layout.LauncherUtils.formatSize(result.requiredBytes));
                    requestNotificationPermission();
                }
                return;
            case 1:
            case 4:
            case 5:
                return;
            default:
                integrityPending = false;
        }
    }

    /**
     * Puts the crash log on the clipboard, logs its length and shows the given message. When no
     * clipboard service is available it shows a long toast instead, and nothing is copied or
     * logged.
     */
    public final void copyCrashLog(String data, String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            Toast.makeText(this,
                    "M\u00e1y kh\u00f4ng cho sao ch\u00e9p. H\u00e3y ch\u1ee5p m\u00e0n h\u00ecnh log g\u1eedi admin.",
                    Toast.LENGTH_LONG).show();
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("GTA Network log crash", data));
            LauncherUtils.appendLog("crashlog", "copied " + data.length() + " chars");
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the update as installing and redraws before the system installer opens, so the install
     * panel shows behind it. onStop then sets installPendingOnResume, and onStart turns the state
     * back to 2 when the user returns. If the installer cannot be started, the state falls back to
     * 2 at once.
     */
    public final void installApk(File file) {
        updateState = 4;
        statusMessage = null;
        installPendingOnResume = false;
        SystemClock.elapsedRealtime();
        refreshUi(gameInstall.state);
        LauncherUtils.appendLog("APK_UPDATE", "install " + file.getName() + " (system installer)");
        if (!app.layout.LauncherUtils.installApk(this, file)) {
            // Khong khoi dong duoc installer: tra nut C\u1eacP NH\u1eacT de thu lai.
            updateState = 2;
            refreshUi(gameInstall.state);
        }
    }

    /**
     * Stops the elapsed-time ticker and puts the normal status line back. A second call does
     * nothing, because the flag is cleared on the first one.
     */
    public final void cancelVerifyTimer() {
        if (verifyTimerRunning) {
            verifyTimerRunning = false;
            mainHandler.removeCallbacks(elapsedTicker);
            if (uiBuilt) {
                app.layout.LauncherUtils.setTextIfChanged(statusText, StatusFormatter.formatTitle(gameInstall.state));
            }
        }
    }

    /**
     * Builds the verify timer's status line from the seconds since verifyStartMillis. Under 5
     * seconds only the base text is shown, and under 60 the seconds are added. From 60 on it shows
     * minutes and zero-padded seconds plus one more suffix; for example, 125 seconds gives 2
     * minutes and 05 seconds.
     */
    public final String verifyElapsedText() {
        long seconds = (SystemClock.elapsedRealtime() - verifyStartMillis) / 1000L;
        if (seconds < 5L) {
            return "\u0110ANG V\u00c0O GAME";
        }
        String elapsed = seconds < 60L ? seconds + " GI\u00c2Y"
                : seconds / 60L + " PH\u00daT " + String.format(Locale.ROOT, "%02d", Long.valueOf(seconds % 60L)) + " GI\u00c2Y";
        return "\u0110ANG V\u00c0O GAME \u00b7 " + elapsed
                + (seconds >= 60L ? " \u00b7 \u0110\u1eeaNG T\u1eaeT \u1ee8NG D\u1ee4NG" : "");
    }

    /**
     * A release counts only when all of these hold: a versionCode above 311, a non-empty url and a
     * sha256 of exactly 64 hexadecimal characters. A null latestRelease, as before any config has
     * arrived, gives false.
     */
    public final boolean hasNewerApk() {
        JSONObject release = latestRelease;
        return release != null && release.optInt("versionCode", 0) > 311 && !latestRelease.optString("url", "").isEmpty()
                && latestRelease.optString("sha256", "").matches("[0-9a-fA-F]{64}");
    }

    /**
     * Builds one news card: an optional cropped image, a bold title, an optional body limited to 2
     * or 3 lines, and an optional footer. A null or empty body, footer or image URL is simply left
     * out of the card.
     */
    public final LinearLayout newsItem(String title, String body, String footer, String imageUrl) {
        LinearLayout item = app.layout.LauncherUtils.createVerticalLayout(this);
        item.setBackgroundResource(R.drawable.gn_glass_item);
        item.setPadding(app.layout.LauncherUtils.dpToPx(12, this), app.layout.LauncherUtils.dpToPx(10, this), app.layout.LauncherUtils.dpToPx(12, this), app.layout.LauncherUtils.dpToPx(10, this));
        if (imageUrl != null && !imageUrl.isEmpty()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(0x14FFFFFF);
            image.setClipToOutline(true);
            image.setOutlineProvider(new ClipOutlineProvider(this, 1));
            // A cached bitmap is set at once. On a miss, the API URL is checked and the load runs
            // on downloadExecutor with this ImageView passed along.
            Bitmap cached = (Bitmap) bitmapCache.get(imageUrl);
            if (cached != null) {
                image.setImageBitmap(cached);
            } else {
                launcherSettings.verifyApiUrl();
                downloadExecutor.execute(new BackgroundTask2(this, imageUrl, image, 6));
            }
            item.addView(image, app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.MATCH_PARENT,
                    app.layout.LauncherUtils.dpToPx(app.layout.LauncherUtils.isSmallScreen(this) ? 72 : 92, this), 0, 0, 0, 8));
        }
        item.addView(app.layout.LauncherUtils.createLetterSpacedLabel(this, title, 12.5f, R.color.gn_ink, R.font.montserrat_bold, 0.0f),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (body != null && !body.isEmpty()) {
            TextView bodyText = app.layout.LauncherUtils.createLetterSpacedLabel(this, body, 11, R.color.gn_dim, R.font.montserrat_medium, 0.0f);
            bodyText.setMaxLines(app.layout.LauncherUtils.isSmallScreen(this) ? 2 : 3);
            bodyText.setEllipsize(TextUtils.TruncateAt.END);
            bodyText.setLineSpacing(app.layout.LauncherUtils.dpToPx(2, this), 1.0f);
            item.addView(bodyText, app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        }
        if (footer != null && !footer.isEmpty()) {
            item.addView(app.layout.LauncherUtils.createLetterSpacedLabel(this, footer, 10, R.color.gn_green, R.font.montserrat_bold, 0.04f),
                    app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        }
        return item;
    }

    /**
     * Returns true only when the install directory holds no file outside the known set, which is
     * the lower-cased manifest paths plus the install index keys. Foreign files are logged and
     * handed to the UI thread. A scan failure, or a missing manifest, shows an error and returns
     * false. All UI work goes through runOnUiThread, so a worker thread can call this.
     */
    public final boolean checkForeignFiles() {
        File installDir = gameInstall.getExternalDir();
        app.layout.Manifest manifest = gameInstall.manifest;
        HashSet knownFiles;
        if (manifest != null) {
            knownFiles = new HashSet<>();
            for (ManifestFile entry : manifest.files) {
                // Paths are compared in lower case, so names that differ only in case count as
                // known.
                knownFiles.add(entry.path.toLowerCase(Locale.ROOT));
            }
            InstallJournal index = gameInstall.getInstallState();
            int attempt = 0;
            // The install index may change while it is read: try up to three times.
            while (attempt < 3) {
                try {
                    ArrayList keys = new ArrayList<>(((Map) index.files).keySet());
                    int size = keys.size();
                    for (int k = 0; k < size; k++) {
                        String key = (String) keys.get(k);
                        knownFiles.add(key.toLowerCase(Locale.ROOT));
                    }
                } catch (ConcurrentModificationException e) {
                    LauncherUtils.appendLog("INTEGRITY", "install index changed while reading it, reading again");
                    attempt++;
                    continue;
                }
                break;
            }
        } else {
            knownFiles = null;
        }
        if (installDir != null && knownFiles != null) {
            try {
                long started = SystemClock.elapsedRealtime();
                AnimationHolder scan = GameFiles.scanGameFiles(installDir, knownFiles);
                List foreign = (List) scan.files;
                LauncherUtils.appendLog("INTEGRITY",
                        foreign.size() + " foreign file(s) in " + (SystemClock.elapsedRealtime() - started) + " ms");
                if (foreign.isEmpty()) {
                    return true;
                }
                StringBuilder builder = new StringBuilder();
                // Only the first 30 paths go into the log line, separated by commas.
                for (int k = 0; k < Math.min(30, foreign.size()); k++) {
                    builder.append(k == 0 ? "" : ", ");
                    builder.append(((FileEntry) foreign.get(k)).path);
                }
                LauncherUtils.appendLog("INTEGRITY", "foreign: " + builder);
                // The whole scan result goes to the UI thread with code 3, and the method then
                // returns false.
                runOnUiThread(new SwitchRunnable(this, 3, scan));
            } catch (Exception e) {
                LauncherUtils.appendLog("INTEGRITY", "scan failed: " + e);
                showError("Kh\u00f4ng ki\u1ec3m tra \u0111\u01b0\u1ee3c th\u01b0 m\u1ee5c game: " + e.getMessage());
            }
            return false;
        }
        showError("Ch\u01b0a ki\u1ec3m tra \u0111\u01b0\u1ee3c d\u1eef li\u1ec7u game. H\u00e3y ki\u1ec3m tra k\u1ebft n\u1ed1i r\u1ed3i b\u1ea5m V\u00c0O GAME l\u1ea1i.");
        return false;
    }

    /**
     * Handles the return from the install-permission screen. On Android 8 or later with the
     * permission now granted, the stored APK is installed. Otherwise the update is marked failed
     * with a message asking for that permission. Below Android 8 the failure branch is always
     * taken.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_MANUALLY_INSTALL && downloadedApk != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    getPackageManager().canRequestPackageInstalls()) {
                installApk(downloadedApk);
            } else {
                updateState = 5;
                statusMessage = "H\u00e3y cho ph\u00e9p GTA Network c\u00e0i \u1ee9ng d\u1ee5ng (C\u00e0i \u1ee9ng d\u1ee5ng kh\u00f4ng r\u00f5 ngu\u1ed3n g\u1ed1c) \u0111\u1ec3 c\u1eadp nh\u1eadt.";
                refreshUi(gameInstall.state);
            }
        }
    }

    /**
     * Builds the whole screen in code: a header with link, settings and user badge; a body row
     * with the logo, status cards and news panel; and a bottom progress card with the pause and
     * action buttons. Sizes depend on isCompact and isTablet. Once the views exist, it sets
     * uiBuilt, starts the install, fetches the launcher config and reopens a settings dialog saved
     * by onSaveInstanceState.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launcherSettings = new LauncherPrefs(this);
        gameInstall = UpdateManager.getInstance(this);
        final boolean compact = app.layout.LauncherUtils.isSmallScreen(this);
        final boolean tablet = app.layout.LauncherUtils.isLargeScreen(this);

        ViewGroup root = app.layout.LauncherUtils.createBackdropView(this);

        LinearLayout column = app.layout.LauncherUtils.createVerticalLayout(this);
        column.setPadding(app.layout.LauncherUtils.dpToPx(compact ? 16 : 22, this), app.layout.LauncherUtils.dpToPx(compact ? 8 : 12, this),
                app.layout.LauncherUtils.dpToPx(compact ? 16 : 22, this), app.layout.LauncherUtils.dpToPx(compact ? 10 : 16, this));

        topBar = new LauncherTopBar(this);

        ImageButton websiteButton = (ImageButton) app.layout.LauncherUtils.createIconButton(R.drawable.ic_gn_globe, this, "Website GTA Network");
        websiteButton.setBackgroundResource(R.drawable.gn_btn_icon_web);
        websiteButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.gn_on_green)));
        websiteButton.setOnClickListener(new ButtonListener(this, 0));

        ImageButton discordButton = (ImageButton) app.layout.LauncherUtils.createIconButton(R.drawable.ic_gn_discord, this, "Discord GTA Network");
        discordButton.setBackgroundResource(R.drawable.gn_btn_icon_discord);
        discordButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.gn_text)));
        discordButton.setOnClickListener(new ButtonListener(this, 1));

        app.layout.LauncherUtils.startDiscordLinkThread();

        ImageButton settingsButton = (ImageButton) app.layout.LauncherUtils.createIconButton(R.drawable.ic_gn_gear, this, "C\u00e0i \u0111\u1eb7t");
        settingsButton.setOnClickListener(new ButtonListener(this, 2));

        // Nut Dang xuat nam trong cum ten + avatar
        userNameText = app.layout.LauncherUtils.createSingleLineLabel(this, "", 12, R.color.gn_ink, R.font.montserrat_bold);
        ImageButton logoutButton = (ImageButton) app.layout.LauncherUtils.createIconButton(R.drawable.ic_gn_logout, this, "\u0110\u0103ng xu\u1ea5t");
        logoutButton.setOnClickListener(new ButtonListener(this, 3));

        LinearLayout nameSection = app.layout.LauncherUtils.createHorizontalLayout(this);
        nameSection.setBackgroundResource(R.drawable.gn_pill);
        nameSection.setPadding(app.layout.LauncherUtils.dpToPx(4, this), app.layout.LauncherUtils.dpToPx(3, this), app.layout.LauncherUtils.dpToPx(4, this), app.layout.LauncherUtils.dpToPx(3, this));
        TextView avatarLabel = app.layout.LauncherUtils.createLetterSpacedLabel(this, "G", 13, R.color.gn_on_green, R.font.montserrat_black, 0.0f);
        avatarLabel.setGravity(Gravity.CENTER);
        avatarLabel.setBackgroundResource(R.drawable.gn_avatar);
        // The tag lets the end of onCreate find this label again and set the user's first letter
        // on it.
        avatarLabel.setTag("avatar");
        nameSection.addView(avatarLabel, new LinearLayout.LayoutParams(
                app.layout.LauncherUtils.dpToPx(30, this), app.layout.LauncherUtils.dpToPx(30, this)));
        userNameText.setMaxWidth(app.layout.LauncherUtils.dpToPx(150, this));
        nameSection.addView(userNameText, app.layout.LauncherUtils.createLayoutParams(this,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8, 0, 6, 0));
        logoutButton.setBackground(null);
        int flatButtonPadding = app.layout.LauncherUtils.dpToPx(7, this);
        logoutButton.setPadding(flatButtonPadding, flatButtonPadding, flatButtonPadding, flatButtonPadding);
        nameSection.addView(logoutButton, new LinearLayout.LayoutParams(app.layout.LauncherUtils.dpToPx(30, this), app.layout.LauncherUtils.dpToPx(30, this)));
        userBadge = nameSection;

        HeaderView header = app.layout.LauncherUtils.buildHeader(this, topBar, websiteButton, discordButton, settingsButton, nameSection);
        column.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, app.layout.LauncherUtils.dpToPx(compact ? 44 : 52, this)));

        LinearLayout mainBody = app.layout.LauncherUtils.createHorizontalLayout(this);
        column.addView(mainBody, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        LinearLayout leftColumn = app.layout.LauncherUtils.createVerticalLayout(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The short subtitle is used on compact screens or when the longer screen side is under
        // 900 dp; for example, 1920 px at density 3 is 640 dp, so the short one is chosen.
        String subtitleText = (compact || Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density < 900)
                ? "ROLEPLAY \u00b7 VI\u1ec6T NAM" : "ROLEPLAY \u00b7 SAN ANDREAS \u00b7 VI\u1ec6T NAM";
        leftColumn.addView(app.layout.LauncherUtils.createSectionHeader(this, subtitleText), app.layout.LauncherUtils.createLayoutParams(this,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 14, 0, 0, 0));
        leftColumn.addView(app.layout.LauncherUtils.createLogoLayout(this, false, 1.0f), app.layout.LauncherUtils.createLayoutParams(this,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, compact ? 8 : 12, 0, 0));

        // The tagline appears only for signed-in users, and without it the status row's top margin
        // drops to 0.
        if (app.layout.LauncherUtils.isSignedIn(this)) {
            TextView tagline = app.layout.LauncherUtils.createLetterSpacedLabel(this, "", tablet ? 15 : 13, R.color.gn_dim, R.font.montserrat_medium, 0.0f);
            tagline.setText("Tr\u00f2 ch\u01a1i tr\u1ef1c tuy\u1ebfn nhi\u1ec1u ng\u01b0\u1eddi ch\u01a1i\nv\u1edbi m\u1ed9t th\u1ebf gi\u1edbi m\u1edf r\u1ed9ng l\u1edbn trong \u0111\u00f3\nB\u1ea1n c\u00f3 th\u1ec3 tr\u1edf th\u00e0nh b\u1ea5t c\u1ee9 ai b\u1ea1n mu\u1ed1n!");
            tagline.setLineSpacing(app.layout.LauncherUtils.dpToPx(3, this), 1.0f);
            tagline.setMaxWidth(app.layout.LauncherUtils.dpToPx(tablet ? 520 : 430, this));
            leftColumn.addView(tagline, app.layout.LauncherUtils.createLayoutParams(this,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 14, tablet ? 4 : 0, 0, 0));
        }

        // Decides whether the status row can hold three cards next to the news panel. For example,
        // with an 800 dp long side on a screen that is neither compact nor tablet, 800 − 44 = 756,
        // and subtracting 300 and 16 leaves 440. That is below 490, so the narrow row is used. A
        // tablet at 1280 dp leaves 860 and gets the wide row.
        int rightPanelDp = compact ? 240 : tablet ? 360 : 300;
        float availableWidth = Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density -
                (compact ? 32 : 44);
        boolean wideStatusRow = availableWidth - rightPanelDp - 16 >= 490;
        LinearLayout statusBar = app.layout.LauncherUtils.createHorizontalLayout(this);
        serverStatusText = app.layout.LauncherUtils.createSingleLineLabel(this, "\u0110ang ki\u1ec3m tra", 14, R.color.gn_ink, R.font.montserrat_bold);
        settingsSummaryText = app.layout.LauncherUtils.createSingleLineLabel(this, "", 14, R.color.gn_ink, R.font.montserrat_bold);
        LinearLayout serverInfo = app.layout.LauncherUtils.labeledCard(this, "M\u00c1Y CH\u1ee6", serverStatusText);
        LinearLayout settingsCard = app.layout.LauncherUtils.labeledCard(this, "\u0110\u1ed2 H\u1eccA  \u203a", settingsSummaryText);
        GradientDrawable ripple = new GradientDrawable();
        ripple.setColor(0xFFFFFFFF);
        ripple.setCornerRadius(app.layout.LauncherUtils.dpToPx(12, this));
        settingsCard.setForeground(new RippleDrawable(ColorStateList.valueOf(0x24FFFFFF), null, ripple));
        settingsCard.setClickable(true);
        settingsCard.setFocusable(true);
        settingsCard.setOnClickListener(new ButtonListener(this, 4));
        // balanceText exists only in the wide row. In the narrow row it stays null, and the two
        // remaining cards share the width equally.
        if (wideStatusRow) {
            balanceText = app.layout.LauncherUtils.createSingleLineLabel(this, "\u2014", 14, R.color.gn_ink, R.font.montserrat_bold);
            statusBar.addView(serverInfo, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            statusBar.addView(app.layout.LauncherUtils.labeledCard(this, "NG\u01af\u1edcI CH\u01a0I", balanceText),
                    app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
            statusBar.addView(settingsCard, app.layout.LauncherUtils.createLayoutParams(this,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
            leftColumn.addView(statusBar, app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 14, app.layout.LauncherUtils.isSignedIn(this) ? (tablet ? 24 : 16) : 0, 0, 0));
        } else {
            statusBar.addView(serverInfo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            LinearLayout.LayoutParams settingsWeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            settingsWeight.leftMargin = app.layout.LauncherUtils.dpToPx(8, this);
            statusBar.addView(settingsCard, settingsWeight);
            leftColumn.addView(statusBar, app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 14, app.layout.LauncherUtils.isSignedIn(this) ? 14 : 0, 0, 0));
        }
        mainBody.addView(leftColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // Fills the settings card, whose text is empty when created.
        updateSettingsSummary();

        ViewGroup newsPanel = app.layout.LauncherUtils.createGlassLayout(this, compact ? 14 : 18, compact ? 12 : 16);
        LinearLayout accountRow = app.layout.LauncherUtils.createHorizontalLayout(this);
        boolean signedIn = app.layout.LauncherUtils.isSignedIn(this);
        // The account row is built in every case but hidden for signed-out users, and the news
        // heading then loses its top margin.
        if (!signedIn) {
            accountRow.setVisibility(View.GONE);
        }
        String userName = launcherSettings.getUsername();
        // Uses the name's first letter in upper case, or a fixed letter when no user name is
        // stored.
        TextView accountAvatar = app.layout.LauncherUtils.createLetterSpacedLabel(this,
                userName == null || userName.isEmpty() ? "G" : userName.substring(0, 1).toUpperCase(),
                compact ? 15 : 17, R.color.gn_on_green, R.font.montserrat_black, 0.0f);
        accountAvatar.setGravity(Gravity.CENTER);
        accountAvatar.setBackgroundResource(R.drawable.gn_avatar);
        accountRow.addView(accountAvatar, new LinearLayout.LayoutParams(
                app.layout.LauncherUtils.dpToPx(compact ? 36 : 42, this), app.layout.LauncherUtils.dpToPx(compact ? 36 : 42, this)));
        LinearLayout accountText = app.layout.LauncherUtils.createVerticalLayout(this);
        accountText.addView(app.layout.LauncherUtils.createLetterSpacedLabel(this, "XIN CH\u00c0O", 9.5f, R.color.gn_muted, R.font.montserrat_bold, 0.16f),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        greetingText = app.layout.LauncherUtils.createSingleLineLabel(this, "", compact ? 14 : 16, R.color.gn_ink, R.font.montserrat_black);
        accountText.addView(greetingText,
                app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        accountRow.addView(accountText, app.layout.LauncherUtils.createLayoutParams(this, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
        ((LinearLayout.LayoutParams) accountText.getLayoutParams()).weight = 1.0f;
        newsPanel.addView(accountRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        newsPanel.addView(app.layout.LauncherUtils.createLetterSpacedLabel(this, "TIN T\u1ee8C", 10.5f, R.color.gn_muted, R.font.montserrat_bold, 0.18f),
                app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, signedIn ? 16 : 0, 0, 8));
        ScrollView newsScrollView = new ScrollView(this);
        newsScrollView.setVerticalScrollBarEnabled(false);
        newsScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        newsScrollView.setVerticalFadingEdgeEnabled(true);
        newsScrollView.setFadingEdgeLength(app.layout.LauncherUtils.dpToPx(22, this));
        newsContainer = app.layout.LauncherUtils.createVerticalLayout(this);
        newsScrollView.addView(newsContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams newsScrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        newsPanel.addView(newsScrollView, newsScrollParams);
        // A first card with only a title fills the list before any news is added.
        newsContainer.addView(newsItem("\u0110ang t\u1ea3i tin t\u1ee9c\u2026", null, null, null), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        newsPanel.addView(app.layout.LauncherUtils.createSpacer(this), app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.MATCH_PARENT, app.layout.LauncherUtils.dpToPx(compact ? 38 : 44, this), 0, 10, 0, 0));
        mainBody.addView(newsPanel, app.layout.LauncherUtils.createLayoutParams(this, app.layout.LauncherUtils.dpToPx(rightPanelDp, this), LinearLayout.LayoutParams.MATCH_PARENT, 16, compact ? 6 : 10, 0, compact ? 8 : 14));

        LinearLayout progressCard = app.layout.LauncherUtils.createHorizontalLayout(this);
        progressCard.setBackgroundResource(R.drawable.gn_glass);
        progressCard.setPadding(app.layout.LauncherUtils.dpToPx(compact ? 14 : 18, this), app.layout.LauncherUtils.dpToPx(compact ? 10 : 13, this),
                app.layout.LauncherUtils.dpToPx(compact ? 12 : 14, this), app.layout.LauncherUtils.dpToPx(compact ? 10 : 13, this));
        LinearLayout progressBody = app.layout.LauncherUtils.createVerticalLayout(this);
        LinearLayout progressHeader = app.layout.LauncherUtils.createHorizontalLayout(this);
        statusText = app.layout.LauncherUtils.createSingleLineLabel(this, "\u0110ANG KI\u1ec2M TRA FILE GAME...", compact ? 12 : 13, R.color.gn_ink, R.font.montserrat_bold);
        progressHeader.addView(statusText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fileNameText = app.layout.LauncherUtils.createSingleLineLabel(this, "", 10, R.color.gn_muted, R.font.montserrat_medium);
        fileNameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        fileNameText.setGravity(Gravity.END);
        progressHeader.addView(fileNameText, app.layout.LauncherUtils.createLayoutParams(this, 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 12, 0, 10, 0));
        ((LinearLayout.LayoutParams) fileNameText.getLayoutParams()).weight = 1.0f;
        percentText = app.layout.LauncherUtils.createLetterSpacedLabel(this, "", compact ? 13 : 14, R.color.gn_green, R.font.montserrat_black, 0.0f);
        progressHeader.addView(percentText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressBody.addView(progressHeader, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(getDrawable(R.drawable.gn_progress));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.gn_green)));
        progressBar.setIndeterminate(false);
        progressBody.addView(progressBar, app.layout.LauncherUtils.createLayoutParams(this,
                LinearLayout.LayoutParams.MATCH_PARENT, app.layout.LauncherUtils.dpToPx(8, this), 0, compact ? 7 : 9, 0, compact ? 6 : 8));

        detailText = app.layout.LauncherUtils.createLetterSpacedLabel(this, "\u0110ang \u0111\u1ed1i chi\u1ebfu d\u1eef li\u1ec7u game v\u1edbi m\u00e1y ch\u1ee7.", compact ? 10.5f : 11.5f, R.color.gn_dim, R.font.montserrat_medium, 0.0f);
        detailText.setMaxLines(2);
        detailText.setMinLines(2);
        detailText.setEllipsize(TextUtils.TruncateAt.END);
        detailText.setLineSpacing(app.layout.LauncherUtils.dpToPx(2, this), 1.0f);
        progressBody.addView(detailText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressCard.addView(progressBody, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // Starts hidden. refreshUi shows it for result state 5, or when the current build can
        // still be played despite an error.
        pauseButton = app.layout.LauncherUtils.createGhostButton(R.drawable.ic_gn_pause, this, "T\u1ea0M D\u1eeaNG T\u1ea2I");
        pauseButton.setVisibility(View.GONE);
        pauseButton.setMaxWidth(app.layout.LauncherUtils.dpToPx(compact ? 170 : 230, this));
        pauseButton.setOnClickListener(new ButtonListener(this, 5));
        int actionCenterMargin = compact ? 12 : 18;
        progressCard.addView(pauseButton, app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT, app.layout.LauncherUtils.dpToPx(40, this), actionCenterMargin, 0, 0, 0));
        actionButton = app.layout.LauncherUtils.createPlayButton(this, "KI\u1ec2M TRA GAME");
        actionButton.setMinWidth(app.layout.LauncherUtils.dpToPx(compact ? 196 : tablet ? 250 : 220, this));
        actionButton.setMaxWidth(app.layout.LauncherUtils.dpToPx(compact ? 240 : 300, this));
        actionButton.setOnClickListener(new ButtonListener(this, 6));
        progressCard.addView(actionButton, app.layout.LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT, app.layout.LauncherUtils.dpToPx(compact ? 54 : tablet ? 66 : 60, this), actionCenterMargin, 0, 0, 0));
        column.addView(progressCard, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        app.layout.LauncherUtils.applyInsets(column);
        // Set before setContentView and before any result is drawn, so the onResult call from
        // onStart finds the views ready.
        uiBuilt = true;
        app.layout.LauncherUtils.animateFadeIn(leftColumn, 40L);
        app.layout.LauncherUtils.animateFadeIn(newsPanel, 120L);
        app.layout.LauncherUtils.animateFadeIn(progressCard, 200L);
        setContentView(root);

        // Ten nguoi dung cho header va loi chao
        String resolvedName = launcherSettings.getUsername() != null ? launcherSettings.getUsername() : "NG\u01af\u1edcI CH\u01a0I";
        // resolvedName can still be empty, so the badge falls back a second time; that keeps
        // substring(0, 1) below from failing on an empty name.
        String shownName = resolvedName != null && !resolvedName.isEmpty() ? resolvedName : "NG\u01af\u1edcI CH\u01a0I";
        app.layout.LauncherUtils.setTextIfChanged(userNameText, shownName);
        View avatarView = userBadge.findViewWithTag("avatar");
        if (avatarView instanceof TextView) {
            ((TextView) avatarView).setText(shownName.substring(0, 1).toUpperCase());
        }

        // The greeting uses resolvedName, which can be empty, while the badge uses the fallback.
        app.layout.LauncherUtils.setTextIfChanged(greetingText, resolvedName);
        // Registers this activity's loader as the shared callback; onDestroy clears it only if it
        // is still this one.
        app.layout.LauncherUtils.activeCallback = placeholderLoader;
        // The task with code 7 is queued on installExecutor before gameInstall.start(). The config
        // fetch then runs on launchExecutor with the URL from the launch intent, which may be
        // null.
        installExecutor.execute(new MainTask(this, 7));
        gameInstall.startFullCheck();

        String configUrl = getIntent().getStringExtra("launcher_config");
        launchExecutor.execute(new BackgroundTask2(this, LauncherPrefs.cachedToken, configUrl, 4));
        Bundle settingsState = savedInstanceState == null ? null : savedInstanceState.getBundle("gn_settings");
        // The settings dialog is reopened only when a saved state exists and a default config is
        // available.
        if (settingsState != null && LauncherPrefs.cachedToken != null) {
            openSettingsDialog(settingsState);
        }
    }

    /**
     * Closes the settings dialog so its window does not outlive the activity, releases the shared
     * callback and stops background work. updateExecutor gets shutdown rather than shutdownNow, so
     * a task already queued there still runs. The other executors interrupt their running task and
     * drop queued ones.
     */
    @Override
    public final void onDestroy() {
        if (settingsDialog != null) {
            Dialog dialog = settingsDialog.dialog;
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (app.layout.LauncherUtils.activeCallback == placeholderLoader) {
            app.layout.LauncherUtils.activeCallback = null;
        }
        installExecutor.shutdownNow();
        launchExecutor.shutdownNow();
        backgroundExecutor.shutdownNow();
        updateExecutor.shutdown();
        uiExecutor.shutdownNow();
        downloadExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        gameInstall.removeListener(this);
        super.onDestroy();
    }

    /**
     * Notifications are started after their prompt whatever the answer. For the microphone, a
     * denial or an empty result array turns off the voice_chat preference. After that, the held
     * server is connected in either case.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_POST_NOTIFICATIONS && notificationPermissionRequested) {
            notificationPermissionRequested = false;
            gameInstall.startPendingUpdate();
        } else if (requestCode == REQ_RECORD_AUDIO && voicePermissionRequested) {
            voicePermissionRequested = false;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                launcherSettings.prefs.edit().putBoolean("voice_chat", false).apply();
            }
            LaunchConfig server = pendingServer;
            pendingServer = null;
            if (server != null) {
                connectToServer(server);
            }
        }
    }

    /**
     * Saves the open settings dialog's section, choices and scroll offset under gn_settings, and
     * onCreate passes this bundle back to openSettingsDialog. Nothing is saved when no dialog is
     * showing.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (settingsDialog != null && settingsDialog.dialog.isShowing()) {
            SettingsDialog dialog = settingsDialog;
            Bundle state = new Bundle();
            state.putInt("section", dialog.selectedSection);
            state.putString("gfx", dialog.graphicsPreset);
            state.putInt("scale", dialog.renderScaleIndex);
            state.putInt("fps", dialog.fpsLimit);
            state.putBoolean("showFps", dialog.showFps);
            state.putBoolean("keyboard", dialog.androidKeyboard);
            state.putBoolean("voice", dialog.voiceChat);
            state.putBoolean("modSky", dialog.modSkybox);
            state.putBoolean("modStreet", dialog.modStreet);
            state.putBoolean("modSnow", dialog.modSnow);
            state.putBoolean("snowFall", dialog.modSnowFall);
            View scroll = dialog.contentScroll;
            state.putInt("scroll", scroll == null ? 0 : scroll.getScrollY());
            outState.putBundle("gn_settings", state);
        }
    }

    /**
     * Registers for install results and replays the current one, so the screen is up to date at
     * once. The poll ticker is removed before it is posted, so repeated starts leave only one copy
     * queued.
     */
    @Override
    public final void onStart() {
        super.onStart();
        inForeground = true;
        gameInstall.listeners.add(this);
        onResult(gameInstall.state);
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.post(pollRunnable);
        // A launch that arrived while the launcher was in the background is retried now through
        // the task with code 6.
        if (launchPendingInBackground) {
            mainHandler.post(new MainTask(this, 6));
        }
        if (updateState == 4 && installPendingOnResume) {
            // back from the system installer: offer C\u1eacP NH\u1eacT again
            updateState = 2;
            refreshUi(gameInstall.state);
        }
        // The config is fetched again at most once a minute, and not while an APK download or
        // install runs. The timestamp is set before the task is queued, so a quick restart does
        // not queue a second fetch.
        if (launcherConfig != null && SystemClock.elapsedRealtime() - lastConfigFetchMillis >= 60000L)
            if (updateState != 3 && updateState != 4) { // not during download/install
                lastConfigFetchMillis = SystemClock.elapsedRealtime();
                backgroundExecutor.execute(new MainTask(this, 13));
            }
    }

    /**
     * Records a running install so onStart can reset it, then stops the poll ticker and result
     * updates until the next onStart.
     */
    @Override
    public final void onStop() {
        if (updateState == 4) {
            installPendingOnResume = true;
        }
        inForeground = false;
        mainHandler.removeCallbacks(pollRunnable);
        gameInstall.removeListener(this);
        super.onStop();
    }

    /**
     * Submits the verification task at most once, because only the first caller passes
     * compareAndSet. Skipped while the activity is finishing or destroyed.
     */
    public final void startVerification() {
        if (isFinishing() || isDestroyed()) return;
        if (updateRequestedFlag.compareAndSet(false, true)) {
            MainTask task = new MainTask(this, 12);
            backgroundExecutor.execute(task);
        }
    }

    /**
     * Redraws the progress card from a Result. The game result first sets the texts and progress.
     * A running verify timer then overrides the texts and disables the buttons. Last, when
     * updateState is not 1, the APK update panel replaces the card, and each of its branches
     * returns. Does nothing before the views exist.
     */
    public final void refreshUi(DownloadState result) {
        if (!uiBuilt) return;
        // The action button is disabled while the result reports busy work; the later branches may
        // disable it again.
        final boolean active = result.isBusy();
        actionButton.setEnabled(!active);
        final boolean mismatch = result.status == 3;
        app.layout.LauncherUtils.setTextIfChanged(fileNameText, result.currentFile != null ? result.currentFile :
                mismatch && pendingFileLabel != null ? pendingFileLabel : "");
        // The first mismatch starts a background task; mismatchScanStarted is not cleared in this
        // class.
        if (mismatch && !mismatchScanStarted) {
            mismatchScanStarted = true;
            uiExecutor.execute(new MainTask(this, 0));
        }
        // The bar spins while checking (state 1), in state 6, and in state 2 until a total is
        // known. Without a positive total no percent is shown.
        final boolean indeterminate = result.status == 1 || result.status == 6 ||
                (result.status == 2 && result.totalBytes <= 0);
        if (progressBar.isIndeterminate() != indeterminate) progressBar.setIndeterminate(indeterminate);

        int pct = app.layout.LauncherUtils.percentOf(result.downloadedBytes, result.totalBytes);
        progressBar.setProgress(pct);
        app.layout.LauncherUtils.setTextIfChanged(percentText, !indeterminate && result.totalBytes > 0 ? pct + "%" : "");

        // Nut tam dung / vao ban hien tai
        final boolean canPlayOld = result.forceFlag && result.status != 3 && result.dataVersion != null;
        int pauseVis = (result.status == 5 || canPlayOld) ? View.VISIBLE : View.GONE;
        if (pauseButton.getVisibility() != pauseVis) {
            pauseButton.setVisibility(pauseVis);
        }
        app.layout.LauncherUtils.setTextIfChanged(pauseButton, result.status == 5 ?
                "T\u1ea0M D\u1eeaNG T\u1ea2I" : "V\u00c0O B\u1ea2N HI\u1ec6N T\u1ea0I (D\u1eee LI\u1ec6U " + StatusFormatter.formatVersion(result.dataVersion) + ")");

        String buildLabel = result.remoteInfo == null ? null : StatusFormatter.formatVersion(result.remoteInfo.version);
        // Picks the detail and button texts from the mapped state. Mapped state 2 forces a full
        // bar, and state 8 empties it.
        switch (app.layout.LauncherUtils.ordinal(result.status)) {
            case 0:
                app.layout.LauncherUtils.setTextIfChanged(detailText, "Ki\u1ec3m tra d\u1eef li\u1ec7u game \u0111\u1ec3 t\u1ea3i b\u1ea3n GTA Network \u0111\u1ea7y \u0111\u1ee7.");
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "KI\u1ec2M TRA GAME");
                break;
            case 1: {
                app.layout.LauncherUtils.setTextIfChanged(detailText, result.totalBytes > 0
                        ? "\u0110ang \u0111\u1ed1i chi\u1ebfu " + result.filesDone + "/" + result.filesTotal + " file  \u2022  " +
                        app.layout.LauncherUtils.formatSize(result.downloadedBytes) + " / " + app.layout.LauncherUtils.formatSize(result.totalBytes)
                        : "\u0110ang t\u1ea3i danh s\u00e1ch file t\u1eeb m\u00e1y ch\u1ee7 v\u00e0 \u0111\u1ed1i chi\u1ebfu d\u1eef li\u1ec7u...");
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "\u0110ANG KI\u1ec2M TRA...");
                break;
            }
            case 2:
                app.layout.LauncherUtils.setTextIfChanged(detailText, TextFormat.formatDone(this, result.dataVersion));
                if (progressBar.isIndeterminate()) progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                app.layout.LauncherUtils.setTextIfChanged(percentText, "100%");
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "V\u00c0O GAME");
                break;
            case 3:
                app.layout.LauncherUtils.setTextIfChanged(detailText, TextFormat.formatDetail(this, buildLabel,
                        "C\u1ea7n t\u1ea3i " + app.layout.LauncherUtils.formatSize(result.requiredBytes) + " d\u1eef li\u1ec7u." +
                                (result.forceFlag ? "\nB\u1ea3n hi\u1ec7n t\u1ea1i v\u1eabn v\u00e0o game \u0111\u01b0\u1ee3c." : "")));
                app.layout.LauncherUtils.setTextIfChanged(actionButton, (!result.installed ? "T\u1ea2I GAME (" : "C\u1eacP NH\u1eacT (") +
                        app.layout.LauncherUtils.formatSize(result.requiredBytes) + ")");
                break;
            case 4: {
                // Remaining bytes are clamped at 0, so a done count above the total gives no
                // negative estimate; an empty estimate shows a placeholder instead.
                long remaining = Math.max(0L, result.totalBytes - result.downloadedBytes);
                String eta = app.layout.LauncherUtils.formatEta(remaining, result.bytesPerSecond);
                // The file counter is 1-based and capped at the total: 3 of 10 files done shows
                // 4/10, and all 10 done stays at 10/10.
                app.layout.LauncherUtils.setTextIfChanged(detailText, TextFormat.formatDetail(this, buildLabel,
                        "\u0110ang t\u1ea3i " + app.layout.LauncherUtils.formatSize(result.downloadedBytes) + " / " + app.layout.LauncherUtils.formatSize(result.totalBytes) +
                                "  \u2022  " + Math.min(result.filesDone + 1, Math.max(result.filesTotal, 1)) + "/" + result.filesTotal +
                                " file\nT\u1ed1c \u0111\u1ed9 " + app.layout.LauncherUtils.formatSpeed(result.bytesPerSecond) +
                                "  \u2022  C\u00f2n l\u1ea1i " + (eta.isEmpty() ? "\u0111ang t\u00ednh..." : eta)));
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "\u0110ANG T\u1ea2I...");
                break;
            }
            case 5:
                app.layout.LauncherUtils.setTextIfChanged(detailText, TextFormat.formatDetail(this, buildLabel,
                        "\u0110\u00e3 ki\u1ec3m tra SHA-256, \u0111ang thay file. \u0110\u1eebng t\u1eaft \u1ee9ng d\u1ee5ng."));
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "\u0110ANG C\u00c0I \u0110\u1eb6T...");
                break;
            case 6:
                app.layout.LauncherUtils.setTextIfChanged(detailText, "B\u1ea5m TI\u1ebeP T\u1ee4C \u0111\u1ec3 t\u1ea3i ti\u1ebfp t\u1eeb ph\u1ea7n c\u00f2n thi\u1ebfu." +
                        (result.forceFlag ? " B\u1ea3n hi\u1ec7n t\u1ea1i v\u1eabn v\u00e0o game \u0111\u01b0\u1ee3c." : ""));
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "TI\u1ebeP T\u1ee4C");
                break;
            case 7:
                app.layout.LauncherUtils.setTextIfChanged(detailText, StatusFormatter.formatError(result) +
                        (result.forceFlag ? "\nB\u1ea3n hi\u1ec7n t\u1ea1i v\u1eabn v\u00e0o game \u0111\u01b0\u1ee3c." : ""));
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "TH\u1eec L\u1ea0I");
                break;
            case 8:
                app.layout.LauncherUtils.setTextIfChanged(detailText, "Phi\u00ean b\u1ea3n GTA Network c\u1ee7a b\u1ea1n (1.3.01) \u0111\u00e3 qu\u00e1 c\u0169. H\u00e3y c\u1eadp nh\u1eadt \u1ee9ng d\u1ee5ng \u0111\u1ec3 ti\u1ebfp t\u1ee5c ch\u01a1i.");
                if (progressBar.isIndeterminate()) progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
                app.layout.LauncherUtils.setTextIfChanged(percentText, "");
                app.layout.LauncherUtils.setTextIfChanged(actionButton, "C\u1eacP NH\u1eacT");
                break;
            default:
                break;
        }
        app.layout.LauncherUtils.setTextIfChanged(statusText, StatusFormatter.formatTitle(result));

        // Placed after the switch so that the verify texts win over the game-state texts on every
        // redraw.
        if (verifyTimerRunning) {
            actionButton.setEnabled(false);
            pauseButton.setEnabled(false);
            app.layout.LauncherUtils.setTextIfChanged(detailText, verifyStatusText);
            app.layout.LauncherUtils.setTextIfChanged(statusText, verifyElapsedText());
        }
        // Result state 9 offers the update button when no update was active; other update states
        // are kept.
        if (result.status == 9 && updateState == 1) {
            updateState = 2;
        }
        // The APK self-update state takes over the progress card.
        if (updateState != 1) {
            String newVersionName = latestRelease == null ? "" : latestRelease.optString("versionName", "");
            final boolean newer = hasNewerApk();
            // The APK counts as ready only when a newer release exists and the downloaded file is
            // still present on disk.
            final boolean apkReady = newer && downloadedApk != null && downloadedApk.isFile();
            // While the game install is in state 6 the update buttons stay disabled, matching the
            // refusal in startApkDownload.
            final boolean holding = gameInstall.state.status == 6;
            if (pauseButton.getVisibility() != View.GONE) {
                pauseButton.setVisibility(View.GONE);
            }
            app.layout.LauncherUtils.setTextIfChanged(fileNameText, "");
            switch (app.layout.LauncherUtils.ordinal(updateState)) {
                case 2: {
                    long done = bytesDone;
                    long total = bytesTotal;
                    final boolean known = total > 0;
                    // The bar mode is switched only when it is wrong: indeterminate exactly while
                    // the total is unknown.
                    if (progressBar.isIndeterminate() == known) progressBar.setIndeterminate(!known);
                    int downloadPct = known ? app.layout.LauncherUtils.percentOf(done, total) : 0;
                    progressBar.setProgress(downloadPct);
                    app.layout.LauncherUtils.setTextIfChanged(percentText, known ? downloadPct + "%" : "");
                    app.layout.LauncherUtils.setTextIfChanged(statusText, "\u0110ANG T\u1ea2I B\u1ea2N C\u1eacP NH\u1eacT " + newVersionName);
                    // The estimate divides the remaining bytes by downloadSpeed, and it is left
                    // out when empty or when the total is unknown.
                    String eta = known ? app.layout.LauncherUtils.formatEta(Math.max(0L, total - done), downloadSpeed) : "";
                    app.layout.LauncherUtils.setTextIfChanged(detailText, app.layout.LauncherUtils.formatSize(done) +
                            (known ? " / " + app.layout.LauncherUtils.formatSize(total) : "") +
                            (downloadSpeed > 0 ? "  \u2022  T\u1ed1c \u0111\u1ed9 " + app.layout.LauncherUtils.formatSpeed(downloadSpeed) : "") +
                            (eta.isEmpty() ? "" : "  \u2022  C\u00f2n l\u1ea1i ~" + eta));

                    app.layout.LauncherUtils.setTextIfChanged(actionButton, "\u0110ANG T\u1ea2I...");
                    actionButton.setEnabled(false);
                    return;
                }
                case 3: {
                    if (!progressBar.isIndeterminate()) progressBar.setIndeterminate(true);
                    app.layout.LauncherUtils.setTextIfChanged(percentText, "");
                    app.layout.LauncherUtils.setTextIfChanged(statusText, "\u0110ANG C\u00c0I \u0110\u1eb6T B\u1ea2N " + newVersionName);
                    app.layout.LauncherUtils.setTextIfChanged(detailText, "B\u1ea3n ch\u00ednh th\u1ee9c, \u0111\u00e3 ki\u1ec3m tra SHA-256. B\u1ea5m C\u1eacP NH\u1eacT tr\u00ean h\u1ed9p tho\u1ea1i. " +
                            "N\u1ebfu Google b\u00e1o ch\u1eb7n: m\u1edf ph\u1ea7n chi ti\u1ebft, ch\u1ecdn V\u1eabn c\u00e0i \u0111\u1eb7t.");
                    app.layout.LauncherUtils.setTextIfChanged(actionButton, "\u0110ANG C\u00c0I \u0110\u1eb6T...");
                    actionButton.setEnabled(false);
                    return;
                }
                case 4: {
                    if (progressBar.isIndeterminate()) progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    app.layout.LauncherUtils.setTextIfChanged(percentText, "");
                    app.layout.LauncherUtils.setTextIfChanged(statusText, "C\u1eacP NH\u1eacT G\u1eb6P L\u1ed6I");
                    app.layout.LauncherUtils.setTextIfChanged(detailText, (statusMessage == null ? "Kh\u00f4ng c\u1eadp nh\u1eadt \u0111\u01b0\u1ee3c." : statusMessage) +
                            " Ph\u1ea7n \u0111\u00e3 t\u1ea3i v\u1eabn \u0111\u01b0\u1ee3c gi\u1eef, b\u1ea5m TH\u1eec L\u1ea0I.");
                    app.layout.LauncherUtils.setTextIfChanged(actionButton, "TH\u1eec L\u1ea0I");
                    actionButton.setEnabled(!holding);
                    return;
                }
                default:
                    if (progressBar.isIndeterminate()) progressBar.setIndeterminate(false);
                    // Shows a full bar when the APK is already downloaded, otherwise an empty one
                    // with the release size when known. Without a newer release, the text tells
                    // the user the launcher is too old.
                    progressBar.setProgress(apkReady ? 100 : 0);
                    app.layout.LauncherUtils.setTextIfChanged(percentText, apkReady ? "100%" : "");
                    long size = latestRelease == null ? 0L : latestRelease.optLong("size", 0L);
                    if (newer) {
                        app.layout.LauncherUtils.setTextIfChanged(statusText, "C\u00d3 B\u1ea2N C\u1eacP NH\u1eacT " + newVersionName);
                        app.layout.LauncherUtils.setTextIfChanged(detailText, apkReady
                                ? "\u0110\u00e3 t\u1ea3i xong b\u1ea3n " + newVersionName + ". B\u1ea5m C\u1eacP NH\u1eacT \u0111\u1ec3 c\u00e0i."
                                : "B\u1ea1n \u0111ang d\u00f9ng b\u1ea3n 1.3.01. B\u1ea5m C\u1eacP NH\u1eacT \u0111\u1ec3 t\u1ea3i b\u1ea3n m\u1edbi" +
                                (size > 0 ? " (" + app.layout.LauncherUtils.formatSize(size) + ")." : "."));
                    } else {
                        app.layout.LauncherUtils.setTextIfChanged(statusText, "PHI\u00caN B\u1ea2N C\u1ea6N C\u1eacP NH\u1eacT");
                        app.layout.LauncherUtils.setTextIfChanged(detailText, "Phi\u00ean b\u1ea3n GTA Network c\u1ee7a b\u1ea1n (1.3.01) \u0111\u00e3 qu\u00e1 c\u0169. H\u00e3y c\u1eadp nh\u1eadt \u1ee9ng d\u1ee5ng \u0111\u1ec3 ti\u1ebfp t\u1ee5c ch\u01a1i.");
                    }
                    app.layout.LauncherUtils.setTextIfChanged(actionButton, "C\u1eacP NH\u1eacT");
                    actionButton.setEnabled(!holding);
                    return;
            }
        }
    }

    /**
     * Shows the graphics label and FPS on the settings card. For "auto", the label comes from the
     * tier detected for the saved gpu_name, with a suffix marking it automatic. Does nothing
     * before the card exists.
     */
    public final void updateSettingsSummary() {
        if (settingsSummaryText == null) return;
        String quality = launcherSettings.getGraphicsQuality();
        String tier = LauncherUtils.detectGraphicsQuality(this, launcherSettings.prefs.getString("gpu_name", null));
        String label = "auto".equals(quality) ? LauncherUtils.qualityDisplayName(tier) + " (T\u1ef0 \u0110\u1ed8NG)" :
                LauncherUtils.qualityDisplayName(quality);
        int fps = LauncherUtils.snapFrameRate(launcherSettings.getFpsLimit());
        app.layout.LauncherUtils.setTextIfChanged(settingsSummaryText, label + "  \u00b7  " + fps + " FPS");
    }

    /**
     * On Android 13 and later this asks for the notification permission at most once, because the
     * asked flag is saved in the activity's preferences before the prompt. In every other case
     * notifications start at once. After a prompt, onRequestPermissionsResult starts them.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                app.layout.LauncherUtils.checkPermissionCompat(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !getPreferences(MODE_PRIVATE).getBoolean("notification_permission_asked", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notification_permission_asked", true).apply();
            notificationPermissionRequested = true;
            app.layout.LauncherUtils.requestPermissionsCompat(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
        } else {
            gameInstall.startPendingUpdate();
        }
    }

    /**
     * Skips a null view; colorRes is a resource id resolved here.
     */
    public final void setTextWithColor(TextView view, String text, int colorRes) {
        if (view == null) return;
        app.layout.LauncherUtils.setTextIfChanged(view, text);
        view.setTextColor(getColor(colorRes));
    }

    /**
     * Posts the message to the UI thread, so worker tasks can call this directly.
     */
    public final void showError(final String message) {
        runOnUiThread(new TextTask(this, message, 0));
    }

    /**
     * Keeps at most one settings dialog, building a new one only when none is showing. The state
     * bundle, which may be null, restores the earlier section and choices.
     */
    public final void openSettingsDialog(Bundle state) {
        if (isFinishing() || isDestroyed()) return;
        if (settingsDialog == null || !settingsDialog.dialog.isShowing()) {
            settingsDialog = new SettingsDialog(this, launcherSettings, new IniFile(18, this), state);
            settingsDialog.dialog.show();
        }
    }

    /**
     * Starts the APK download, or installs an already downloaded file of the same version. While
     * game data is in state 6 it refuses with a short toast. The counters are reset, and
     * bytesTotal is seeded from the release size so the panel can show a percent before the first
     * progress arrives. The download runs on installExecutor.
     */
    public final void startApkDownload() {
        if (!hasNewerApk()) return;
        if (gameInstall.state.status == 6) {
            Toast.makeText(this, "\u0110\u1ee3i c\u00e0i xong d\u1eef li\u1ec7u game r\u1ed3i b\u1ea5m C\u1eacP NH\u1eacT.", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject release = latestRelease;
        final int version = release.optInt("versionCode", 0);
        // An APK of this version is already downloaded: install it instead of downloading again.
        if (downloadedApk != null && downloadedApk.isFile() && downloadedApk.getName().equals("dornevio-" + version + ".apk")) {
            installApk(downloadedApk);
            return;
        }
        updateState = 3;
        statusMessage = null;
        bytesDone = 0;
        bytesTotal = release.optLong("size", 0);
        downloadSpeed = 0;
        downloadStartMillis = SystemClock.elapsedRealtime();
        lastProgressMillis = -1;
        refreshUi(gameInstall.state);
        LauncherUtils.appendLog("APK_UPDATE", "download " + release.optString("versionName", "") + " (" + version + ")");
        launcherSettings.verifyApiUrl();
        ApiClient client = new ApiClient();
        installExecutor.execute(new BackgroundTask2(this, client, release, 5));
    }

    /**
     * Starts the one-second elapsed-time display and disables both buttons. It then queues the
     * check task with code 10 on launchExecutor, behind any earlier task there, such as the config
     * fetch. refreshUi keeps these texts while verifyTimerRunning is true, until cancelVerifyTimer
     * ends it.
     */
    public final void startIntegrityCheck() {
        verifyTimerRunning = true;
        verifyStartMillis = SystemClock.elapsedRealtime();
        mainHandler.removeCallbacks(elapsedTicker);
        app.layout.LauncherUtils.setTextIfChanged(statusText, verifyElapsedText());
        mainHandler.postDelayed(elapsedTicker, 1000);
        actionButton.setEnabled(false);
        pauseButton.setEnabled(false);
        app.layout.LauncherUtils.setTextIfChanged(detailText, verifyStatusText = "\u0110ANG KI\u1ec2M TRA FILE L\u1ea0...");

        MainTask signedCheckTask = new MainTask(this, 10);
        launchExecutor.execute(signedCheckTask);
    }

    /**
     * Syncs models for the request into the install directory and logs the outcome. On any
     * exception it logs, shows a load error and returns false. pendingFileLabel, the progress line
     * this sync wrote, is cleared when it ends either way.
     */
    public final boolean syncModels(ModelRequest request) {
        try {
            launcherSettings.verifyApiUrl();
            LauncherUtils.appendLog("MODELS", ModelDownloader.downloadModels(gameInstall.getExternalDir(), request).describe());
            pendingFileLabel = null;
            return true;
        } catch (Exception modelSyncException) {
            pendingFileLabel = null;
            LauncherUtils.appendLog("MODELS", "sync before the game failed: " + modelSyncException);
            showError(loadErrorMessage("model m\u00e1y ch\u1ee7", modelSyncException));
            return false;
        }
    }

    /**
     * Syncs vehicle files and records the registry hash. A background sync passes no request to
     * VehicleSyncer. When the result's index falls within count, the summary is shown on the UI
     * thread. pendingFileLabel is cleared when it ends either way.
     */
    public final boolean syncVehicles(boolean background, ModelRequest request) {
        try {
            launcherSettings.verifyApiUrl();
            VehicleSyncResult result = VehicleDownloader.downloadVehicles(gameInstall.getExternalDir(), background ? null : request);
            vehicleRegistry = result.listVersion;
            String logSummary = result.summary();
            if (!logSummary.isEmpty()) LauncherUtils.appendLog("VEHICLES", logSummary);
            LauncherUtils.startVehicleFetcher(getApplicationContext());
            if (result.fetched >= 0 && result.fetched < result.fileCount) {
                runOnUiThread(new TextTask(this, logSummary, 1));
            }
            pendingFileLabel = null;
            return true;
        } catch (Exception syncFailure) {
            pendingFileLabel = null;
            LauncherUtils.appendLog("VEHICLES", (background ? "background" : "before the game") + " sync failed: " + syncFailure);
            // Fall back to the registry hash of the local files.
            File install = gameInstall.getExternalDir();
            File root = new File(install, "dornevio/vehicles");
            // The fallback reads the first line of registry2.txt and uses registry.txt only when
            // that gives an empty hash. The error is shown only for a foreground sync; a
            // background failure is just logged.
            String local = VehicleManifest.parseHeaderHash(
                    DownloadCache.readFirstLine(new File(root, "registry2.txt")));
            vehicleRegistry = local.isEmpty()
                    ? VehicleManifest.parseHeaderHash(
                    DownloadCache.readFirstLine(new File(root, "registry.txt")))
                    : local;
            if (!background) showError(loadErrorMessage("xe c\u1ee7a m\u00e1y ch\u1ee7", syncFailure));
            return false;
        }
    }

}
