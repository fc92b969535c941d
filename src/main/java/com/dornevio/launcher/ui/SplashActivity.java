/*
 * Builds the splash screen in code and runs a launcher version check on a daemon thread, tagging
 * each attempt with a request id from a counter. The id, the ApiClient and the pending timeout are
 * shared state: cancelPendingCheck clears them, and isCurrentRequest drops any result whose id is
 * no longer active. Results arrive through onCheckSucceeded or onCheckFailed. Success either hands
 * the release to a download task on the single-thread executor or opens SetupActivity. Failure
 * shows an error with a retry button.
 */
package com.dornevio.launcher.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.layout.ActionButton;
import app.layout.ApiClient;
import app.layout.BackgroundTask;
import app.layout.BaseActivity;
import app.layout.ButtonClickListener;
import app.layout.CloseDelayTask;
import app.layout.HttpException;
import app.layout.LauncherUtils;
import app.layout.ProgressTicker;
import app.layout.ScreenHelper;
import app.layout.TimeoutTask;
import app.layout.VersionCallback;
import app.launcher.LauncherPrefs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import vn.dornevio.game.R;

public final class SplashActivity extends BaseActivity {
    /**
     * Static, so ids keep rising across recreated instances of this activity, and a late result
     * from an older instance never matches the new one's id.
     */
    public static int requestCounter;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ApiClient versionCheck;
    public LauncherPrefs prefs;
    public ActionButton retryButton;
    public ProgressBar progressBar;
    public TextView titleText, subtitleText;
    public File apkFile;
    public JSONObject releaseJson;
    /**
     * Set to 0 by cancelPendingCheck; ids are handed out from 1 upward, so no result matches after
     * a cancel.
     */
    public int activeRequestId;
    public long startedAtMillis;
    public long timeoutMillis;
    public TimeoutTask timeoutTask;

    /**
     * Only clears state and main-thread callbacks. The open connection is not touched here, which
     * is why startVersionCheck and onDestroy read versionCheck before calling this and then
     * disconnect it themselves.
     */
    public final void cancelPendingCheck() {
        activeRequestId = 0;
        versionCheck = null;
        mainHandler.removeCallbacks(progressTicker);
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        timeoutTask = null;
    }

    /**
     * Started by showProgress and removed from the main handler by showProgress and
     * cancelPendingCheck.
     */
    public final ProgressTicker progressTicker = new ProgressTicker(11, this);

    public final boolean isCurrentRequest(int requestId) {
        // Results for an old request, or ones that arrive while the activity is finishing or
        // destroyed, return false and are ignored by both result handlers.
        return requestId == activeRequestId && !isFinishing() && !isDestroyed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        // When a launcher tap reaches an existing task, this copy finishes at once instead of
        // starting a second check on top of it.
        if (!isTaskRoot() && launchIntent != null
                && Intent.ACTION_MAIN.equals(launchIntent.getAction())
                && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }

        ScreenHelper.setup(this);
        // Sets the shared log file once: launcher.log in external files, or internal storage when
        // external storage is unavailable.
        app.launcher.LauncherUtils.initLogFile(this);
        prefs = new LauncherPrefs(this);
        // Clears notification 7403, the same id UpdatedReceiver posts after an update, so it is
        // gone once the app is opened.
        getSystemService(NotificationManager.class).cancel(null, 7403);

        // On small screens the logo shrinks from 80 to 60 dp and the top margins tighten, for
        // example 26 to 16 dp above the title.
        boolean compact = LauncherUtils.isSmallScreen(this);
        ViewGroup root = LauncherUtils.createBackdropView(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout col = LauncherUtils.createVerticalLayout(this);
        col.setGravity(Gravity.CENTER);
        col.setPadding(LauncherUtils.dpToPx(28, this), LauncherUtils.dpToPx(16, this), LauncherUtils.dpToPx(28, this), LauncherUtils.dpToPx(16, this));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.gn_logo_splash);
        col.addView(logo, new LinearLayout.LayoutParams(
                LauncherUtils.dpToPx(compact ? 60 : 80, this), LauncherUtils.dpToPx(compact ? 60 : 80, this)));

        col.addView(LauncherUtils.createLogoLayout(this, true, 0.82f),
                LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, compact ? 8 : 14, 0, 0));

        col.addView(LauncherUtils.createSectionHeader(this, "ROLEPLAY \u00b7 SAN ANDREAS \u00b7 VI\u1ec6T NAM"),
                LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, compact ? 8 : 12, 0, 0));

        titleText = LauncherUtils.createLetterSpacedLabel(this, "\u0110ANG K\u1ebeT N\u1ed0I M\u00c1Y CH\u1ee6...", 12f, R.color.gn_dim, R.font.montserrat_bold, 0.06f);
        titleText.setGravity(Gravity.CENTER);
        col.addView(titleText, LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, compact ? 16 : 26, 0, 0));

        subtitleText = LauncherUtils.createLetterSpacedLabel(this, "", 10.5f, R.color.gn_muted, R.font.montserrat_medium, 0f);
        subtitleText.setGravity(Gravity.CENTER);
        col.addView(subtitleText, LauncherUtils.createLayoutParams(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.gn_green)));
        col.addView(progressBar, LauncherUtils.createLayoutParams(this, LauncherUtils.dpToPx(32, this),
                LauncherUtils.dpToPx(32, this), 0, 14, 0, 0));

        retryButton = LauncherUtils.createPlayButton(this, "TH\u1eec L\u1ea0I");
        retryButton.setCompoundDrawables(null, null, null, null);
        // Hidden while a check runs; showError shows it and swaps in a listener built with 1 in
        // place of this 0.
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new ButtonClickListener(this, 0));
        col.addView(retryButton, LauncherUtils.createLayoutParams(this,
                LauncherUtils.dpToPx(230, this), LauncherUtils.dpToPx(50, this), 0, 14, 0, 0));

        scroll.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LauncherUtils.applyInsets(col);
        LauncherUtils.animateFadeIn(col, 30);
        setContentView(root);
        // The first check passes true; the flag is only forwarded to CloseDelayTask.
        startVersionCheck(true);
    }

    public final void startVersionCheck(boolean resetCounter) {
        // The previous client must be read before cancelPendingCheck nulls the field, so it can be
        // marked cancelled and its connection dropped.
        ApiClient previous = versionCheck;
        cancelPendingCheck();
        if (previous != null) {
            previous.cancelled = true;
            HttpURLConnection conn = previous.connection;
            if (conn != null) conn.disconnect();
        }

        // For example, a retry after request 1 makes request 2, and a result still arriving for 1
        // fails isCurrentRequest.
        int requestId = requestCounter + 1;
        requestCounter = requestId;
        activeRequestId = requestId;

        prefs.verifyApiUrl();

        ApiClient check = new ApiClient(8000, 10000);
        // The callback carries the request id so its result can be matched against
        // activeRequestId.
        check.callback = new VersionCallback(requestId);
        versionCheck = check;

        // The first entry is the device's preferred ABI; it is only logged here.
        String deviceAbi = Build.SUPPORTED_ABIS[0];
        int sdkInt = Build.VERSION.SDK_INT;

        app.launcher.LauncherUtils.appendLog("CHECK_VERSION", "#" + requestId + " api=" + LauncherPrefs.apiBase
                + " app=1.2.89 (299)"
                + " abi=" + deviceAbi + " sdk=" + sdkInt);

        // Arms a 12000 ms timeout for this id under the CHECK_VERSION api label.
        showProgress(requestId, 12000, "CHECK_VERSION", "\u0110ANG K\u1ebeT N\u1ed0I M\u00c1Y CH\u1ee6...");

        Thread t = new Thread(new CloseDelayTask(SplashActivity.this, requestId, check, resetCounter),
                "gtanet-splash-" + requestId);
        // A daemon thread does not keep the process alive, and the id in its name ties it to the
        // log line above.
        t.setDaemon(true);
        t.start();
    }

    public final void onCheckFailed(int requestId, String api, IOException ex) {
        if (!isCurrentRequest(requestId)) return;

        cancelPendingCheck();

        // Plain IOExceptions are wrapped with code "network" and status 0, so only the
        // message-text branches below can match them.
        HttpException httpErr = ex instanceof HttpException
                ? (HttpException) ex : new HttpException("network", ex.getMessage(), 0);

        prefs.verifyApiUrl();
        String host;
        try {
            URL u = new URL(LauncherPrefs.apiBase);
            // With no explicit port the scheme default is used, giving for example
            // "api.launcher.example:443" for https.
            int port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
            host = u.getHost() + ":" + port;
        } catch (MalformedURLException e) {
            // An apiBase that does not parse as a URL is logged as it stands.
            host = LauncherPrefs.apiBase;
        }

        app.launcher.LauncherUtils.appendLog("FAILED", "#" + requestId + " " + api + " api=" + host
                + " status=" + httpErr.statusCode + " code=" + httpErr.errorCode
                + " " + httpErr.getMessage());

        String code = httpErr.errorCode;

        // This code gets its own message with no detail line, so the summary is skipped.
        if ("no_release".equals(code)) {
            showError("C\u1ea7n c\u1eadp nh\u1eadt launcher nh\u01b0ng m\u00e1y ch\u1ee7 ch\u01b0a ph\u00e1t h\u00e0nh APK m\u1edbi.", "");
            return;
        }

        String errMsg = httpErr.getMessage() != null ? httpErr.getMessage() : "";
        int httpCode = httpErr.statusCode;

        String summary;
        // Branch order matters: timeout first, then any HTTP status above 0, then message text.
        // For example, status 503 with code "server" gives "HTTP 503 (server)". A wrapped error
        // with status 0 whose message contains "refused" takes the third branch.
        if ("timeout".equals(code)) {
            summary = "h\u1ebft th\u1eddi gian ch\u1edd (" + errMsg + ")";
        } else if (httpCode > 0) {
            summary = "HTTP " + httpCode + " (" + code + ")";
        } else if (errMsg.contains("ConnectException") || errMsg.contains("refused")) {
            summary = "kh\u00f4ng c\u00f3 d\u1ecbch v\u1ee5 \u1edf \u0111\u1ecba ch\u1ec9 n\u00e0y (" + errMsg + ")";
        } else if (errMsg.contains("unreachable") || errMsg.contains("NoRouteToHost")) {
            summary = "kh\u00f4ng t\u1edbi \u0111\u01b0\u1ee3c m\u00e1y ch\u1ee7 (" + errMsg + ")";
        } else {
            summary = code + (errMsg.isEmpty() ? "" : " (" + errMsg + ")");
        }

        showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i m\u00e1y ch\u1ee7 GTA Network",
                "LOCATE_API".equals(api)
                        ? LauncherUtils.concat(summary, "\nKh\u00f4ng t\u00ecm th\u1ea5y API GTA Network trong m\u1ea1ng LAN")
                        : summary);
    }

    /**
     * A good answer: with a release (a newer launcher is required) it is downloaded, checked and
     * installed; otherwise SetupActivity checks the game data, with the config as launcher_config.
     */
    public final void onCheckSucceeded(int requestId, JSONObject config, JSONObject release) {
        if (!isCurrentRequest(requestId)) return;
        // Read before cancelPendingCheck clears the field, because the download task still needs
        // this client.
        ApiClient check = versionCheck;
        cancelPendingCheck();
        if (release != null) {
            releaseJson = release;
            app.launcher.LauncherUtils.appendLog("CHECK_VERSION", "#" + requestId + " update to "
                    + release.optString("versionName") + " (" + release.optInt("versionCode") + ")");
            titleText.setText("\u0110ANG T\u1ea2I B\u1ea2N C\u1eacP NH\u1eacT " + release.optString("versionName") + "...");
            subtitleText.setText("");
            // The single-thread executor runs download tasks one at a time. onDestroy interrupts
            // them through shutdownNow.
            executor.execute(new BackgroundTask(this, check, release, new long[2]));
            return;
        }
        Intent next = new Intent(this, SetupActivity.class);
        // The config travels as a JSON string, since an Intent extra cannot carry a JSONObject.
        next.putExtra("launcher_config", config.toString());
        startActivity(next);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public final void showProgress(int requestId, long timeoutMs, String api, String msg) {
        // Old ticker and timeout posts are removed first, so only one timeout is ever pending on
        // the handler.
        mainHandler.removeCallbacks(progressTicker);
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        startedAtMillis = System.currentTimeMillis();
        timeoutMillis = timeoutMs;
        titleText.setText(msg);
        titleText.setTextColor(getColor(R.color.gn_text_dim));
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        // Runs the ticker once immediately rather than waiting for a post.
        progressTicker.run();
        timeoutTask = new TimeoutTask(SplashActivity.this, requestId, api, timeoutMs);
        // TimeoutTask fires after timeoutMs unless cancelPendingCheck or a later showProgress
        // removes it first.
        mainHandler.postDelayed(timeoutTask, timeoutMs);
    }

    /**
     * Cancels nothing itself. onCheckFailed clears pending work before calling it.
     */
    public final void showError(String title, String detail) {
        titleText.setText(title);
        titleText.setTextColor(getColor(R.color.gn_red));
        subtitleText.setText(detail);
        progressBar.setVisibility(View.GONE);
        retryButton.setText("TH\u1eec L\u1ea0I");
        retryButton.setOnClickListener(new ButtonClickListener(this, 1));
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LauncherUtils.REQUEST_INSTALL_PERMISSION) {
            // canRequestPackageInstalls exists only from API 26. A null apkFile or a still-denied
            // permission both lead to the error below.
            if (apkFile != null && Build.VERSION.SDK_INT >= 26 && this.getPackageManager().canRequestPackageInstalls()) {
                LauncherUtils.installApk(this, apkFile);
            } else {
                showError("Cho ph\u00e9p c\u00e0i APK \u0111\u1ec3 ti\u1ebfp t\u1ee5c c\u1eadp nh\u1eadt GTA Network.", "");
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Same teardown as in startVersionCheck, so a request in flight is stopped when the
        // activity dies.
        ApiClient check = versionCheck;
        cancelPendingCheck();
        if (check != null) {
            check.cancelled = true;
            HttpURLConnection conn = check.connection;
            if (conn != null) conn.disconnect();
        }
        // A null token removes every callback and message on this handler, including posts not
        // tracked in fields.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a running download and discards queued tasks.
        executor.shutdownNow();
        super.onDestroy();
    }
}
