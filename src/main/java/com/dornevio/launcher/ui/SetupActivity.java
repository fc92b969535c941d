/*
 * Shows the first-run game data screen: onCreate builds a card of status labels, a per-mille
 * progress bar and two buttons, logs device details, and may start a full check on the shared
 * UpdateManager. Between onStart and onStop the activity is registered as that manager's listener.
 * Every DownloadState it receives goes through onResult, which rewrites all views from the state's
 * status code. onResult also drives the flow: some states start the pending update, first asking
 * once for notification permission on newer Android, and status 3 queues a delayed task on
 * mainHandler. openNextScreen hands off once to the main or login screen and finishes this
 * activity.
 */
package com.dornevio.launcher.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.layout.ActionButton;
import app.layout.BaseActivity;
import app.layout.ClickListener;
import app.layout.DelayedTask;
import app.layout.DownloadState;
import app.layout.DrawableLoader;
import app.layout.GameDataInfo;
import app.layout.LauncherUtils;
import app.layout.StatusFormatter;
import app.layout.UpdateManager;
import app.launcher.LauncherPrefs;
import app.launcher.ResultListener;

import java.io.File;

import vn.dornevio.game.R;

public final class SetupActivity extends BaseActivity
        implements ResultListener {

    /**
     * Local version value that onResult treats as nothing installed yet. Status 4 at this version
     * starts on its own only on an unmetered network with enough space, while any higher version
     * starts with no such conditions.
     */
    public static final int INITIAL_STATE = 0;

    /**
     * Posts to the main thread. onDestroy clears all pending callbacks, so the delayed hand-off
     * queued in onResult cannot fire after the activity is gone.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared manager returned by UpdateManager.getInstance. Its state field is read directly here
     * and in onStart, and its context supplies the connectivity service.
     */
    public UpdateManager dataManager;
    public LauncherPrefs session;

    public TextView titleText;
    public TextView detailText;
    public TextView speedText;
    public TextView fileText;
    public TextView deviceText;
    public TextView sizeText;
    public TextView percentText;

    public ProgressBar progressBar;
    public ActionButton primaryButton;
    public ActionButton secondaryButton;

    /**
     * Set once by openNextScreen. After that onResult ignores every update, so late callbacks
     * cannot rewrite the views or queue a second hand-off.
     */
    public boolean launching;
    /**
     * Keeps the notification permission from being requested twice within this activity instance;
     * the stored preference flag covers later launches.
     */
    public boolean notificationAsked;
    /**
     * Read only by the status branch that picks the download button text: while false, a metered
     * network gets the mobile-data wording and a Wi-Fi suggestion.
     */
    public boolean mobileDataAllowed;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        session = new LauncherPrefs(this);
        dataManager = UpdateManager.getInstance(this);

        // Small screens get tighter margins, paddings and text sizes throughout, through the
        // compact ternaries below.
        boolean compact = LauncherUtils.isSmallScreen(this);
        ViewGroup root = LauncherUtils.createBackdropView(this);
        LinearLayout content = LauncherUtils.createVerticalLayout(this);
        content.setGravity(Gravity.CENTER);
        content.setPadding(
                LauncherUtils.dpToPx(32f, this),
                LauncherUtils.dpToPx(14f, this),
                LauncherUtils.dpToPx(32f, this),
                LauncherUtils.dpToPx(14f, this)
        );

        View header = LauncherUtils.createBrandHeader(this);
        content.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        View pageTitle = LauncherUtils.createSectionHeader(this, "TẢI DỮ LIỆU GAME LẦN ĐẦU");
        content.addView(pageTitle, LauncherUtils.createLayoutParams(
                this,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                compact ? 10 : 16,
                0,
                0
        ));

        int cardPadding = compact ? 18 : 24;
        int cardGap = compact ? 14 : 20;
        ViewGroup card = LauncherUtils.createGlassLayout(this, cardPadding, cardGap);
        LinearLayout.LayoutParams cardParams = LauncherUtils.createLayoutParams(
                this,
                LauncherUtils.dpToPx(compact ? 520f : 600f, this),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                compact ? 10 : 16,
                0,
                0
        );
        content.addView(card, cardParams);

        // Placeholder title until the first onResult replaces it through StatusFormatter; onStart
        // calls onResult right away.
        titleText = LauncherUtils.createLetterSpacedLabel(this, "ĐANG KIỂM TRA PHIÊN BẢN",
                compact ? 15f : 17f, R.color.gn_green, R.font.montserrat_black, 0.06f);
        titleText.setGravity(Gravity.CENTER);
        card.addView(titleText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        detailText = LauncherUtils.createLetterSpacedLabel(this, "",
                compact ? 11f : 12f, R.color.gn_dim, R.font.montserrat_medium, 0f);
        detailText.setGravity(Gravity.CENTER);
        detailText.setLineSpacing(LauncherUtils.dpToPx(2f, this), 1f);
        card.addView(detailText, LauncherUtils.createLayoutParams(
                this,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                6,
                0,
                0
        ));

        LinearLayout progressRow = LauncherUtils.createHorizontalLayout(this);
        sizeText = LauncherUtils.createLetterSpacedLabel(this, "", compact ? 16f : 19f,
                R.color.gn_ink, R.font.montserrat_black, 0f);
        progressRow.addView(sizeText, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));
        percentText = LauncherUtils.createLetterSpacedLabel(this, "", compact ? 16f : 19f,
                R.color.gn_green, R.font.montserrat_black, 0f);
        progressRow.addView(percentText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        card.addView(progressRow, LauncherUtils.createLayoutParams(
                this,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                compact ? 10 : 16,
                0,
                0
        ));

        // Horizontal style lets the bar show determinate progress. The max of 1000 makes the
        // progress value per-mille, so the bar moves in steps of a tenth of a percent.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        progressBar.setProgressDrawable(DrawableLoader.load(this, R.drawable.gn_progress));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.gn_green)));
        card.addView(progressBar, LauncherUtils.createLayoutParams(
                this,
                ViewGroup.LayoutParams.MATCH_PARENT,
                LauncherUtils.dpToPx(8f, this),
                0,
                10,
                0,
                8
        ));

        speedText = LauncherUtils.createLetterSpacedLabel(this, "",
                11f, R.color.gn_dim, R.font.montserrat_medium, 0f);
        card.addView(speedText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        fileText = LauncherUtils.createSingleLineLabel(this, "", 10f, R.color.gn_muted,
                R.font.montserrat_medium);
        card.addView(fileText, LauncherUtils.createLayoutParams(
                this,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                4,
                0,
                0
        ));

        deviceText = LauncherUtils.createLetterSpacedLabel(this, "", 10f, R.color.gn_muted,
                R.font.montserrat_medium, 0f);
        card.addView(deviceText, LauncherUtils.createLayoutParams(
                this,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                4,
                0,
                0
        ));

        LinearLayout buttonRow = LauncherUtils.createHorizontalLayout(this);
        buttonRow.setGravity(Gravity.CENTER);
        // Its compound drawables are cleared so the button shows text only; onResult sets its text
        // and visibility on every update.
        primaryButton = LauncherUtils.createPlayButton(this, "");
        primaryButton.setCompoundDrawables(null, null, null, null);
        primaryButton.setTextSize(compact ? 14f : 15f);
        primaryButton.setOnClickListener(new ClickListener(this, 0));
        buttonRow.addView(primaryButton, new LinearLayout.LayoutParams(
                LauncherUtils.dpToPx(300f, this),
                LauncherUtils.dpToPx(compact ? 46f : 52f, this)
        ));

        secondaryButton = LauncherUtils.createGhostButton(R.drawable.ic_gn_pause, this, "");
        secondaryButton.setOnClickListener(new ClickListener(this, 1));
        buttonRow.addView(secondaryButton, LauncherUtils.createLayoutParams(
                this,
                LauncherUtils.dpToPx(170f, this),
                LauncherUtils.dpToPx(44f, this),
                10,
                0,
                0,
                0
        ));

        content.addView(buttonRow, LauncherUtils.createLayoutParams(
                this,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                compact ? 10 : 16,
                0,
                0
        ));

        // The page scrolls when it is taller than the screen and fills it, centred, when it fits.
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        LauncherUtils.applyInsets(content);
        LauncherUtils.animateFadeIn(content, 30L);
        setContentView(root);

        // One log line at startup records the ABI, SDK level and usable bytes on the external data
        // dir, or 0 when that dir is missing.
        String startInfo = "first start: game data not installed, abi="
                + UpdateManager.getCpuAbi()
                + " sdk=" + Build.VERSION.SDK_INT
                + " free=";
        File external = dataManager.getExternalDir();
        app.launcher.LauncherUtils.appendLog("SETUP", startInfo + (external == null ? 0L : external.getUsableSpace()));
        // Only statuses 1 and 8 trigger a fresh full check here; in any other status the activity
        // just shows the state the manager already has.
        int status = dataManager.state.status;
        if (status == 1 || status == 8) {
            dataManager.startFullCheck();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering and then pushing the current state at once keeps the views correct on every
        // start, including a return from the background, without waiting for the next callback.
        dataManager.listeners.add(this);
        onResult(dataManager.state);
    }

    @Override
    public final void onStop() {
        // Unregistering before super keeps the manager from calling onResult on a stopped
        // activity; onStart registers again and refreshes.
        dataManager.removeListener(this);
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 7411 is the request code used by requestNotificationOrStart. The pending update starts
        // here whether the permission was granted or denied, so a refusal does not block the
        // download.
        if (requestCode == 7411) {
            dataManager.startPendingUpdate();
        }
    }

    @Override
    public final void onResult(DownloadState update) {
        if (launching) {
            return;
        }
        int code = update.status;
        int localVersion = update.localVersion;
        String filename = update.currentFile;
        long required = update.requiredBytes;
        long downloaded = update.downloadedBytes;
        long totalSize = update.totalBytes;

        titleText.setText(StatusFormatter.formatTitle(update));
        int labelColor = R.color.gn_green;
        // Status 8 makes the title red and 9 yellow; all other statuses keep green, though the
        // low-space branch below can override it with red.
        if (code == 8) {
            labelColor = R.color.gn_red;
        } else if (code == 9) {
            labelColor = R.color.gn_yellow;
        }
        titleText.setTextColor(getColor(labelColor));

        File external = dataManager.getExternalDir();
        // Usable space is read again on each update, so the device line and the low-space message
        // follow space freed while the screen is open.
        long freeSpace = external == null ? 0L : external.getUsableSpace();
        GameDataInfo remote = update.remoteInfo;
        long dataSize = remote == null ? 0L : remote.sizeBytes;
        // Any ABI string other than arm64 is labelled ARM32.
        String abi = "arm64".equals(UpdateManager.getCpuAbi()) ? "ARM64" : "ARM32";
        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("Thiết bị: ").append(abi)
                .append("  •  Android ").append(Build.VERSION.RELEASE)
                .append("  •  Trống ").append(LauncherUtils.formatSize(freeSpace));
        if (dataSize > 0) {
            deviceInfo.append("  •  Dữ liệu game ").append(LauncherUtils.formatSize(dataSize));
        }
        deviceText.setText(deviceInfo.toString());

        // Sizes and percentage appear only for status 5, or for status 2 once the total is known.
        // Status 2 with no total spins the indeterminate bar instead, as do statuses 6 and 1.
        boolean numeric = code == 5 || (code == 2 && totalSize > 0);
        progressBar.setIndeterminate(code == 2 && totalSize <= 0 || code == 6 || code == 1);
        // Progress in per-mille: 300 MB of 1,200 MB gives 300,000,000 × 1000 / 1,200,000,000 =
        // 250. Status 3 forces a full bar, an unknown total gives 0, and the min caps any
        // overshoot at 1000. The multiplication is done in long arithmetic before the division.
        progressBar.setProgress(code == 3 ? 1000 : totalSize > 0
                ? (int) Math.min(1000L, downloaded * 1000L / totalSize)
                : 0);
        sizeText.setText(numeric ? LauncherUtils.formatSize(downloaded) + " / " + LauncherUtils.formatSize(totalSize) : "");
        percentText.setText(numeric ? LauncherUtils.formatPercent(downloaded, totalSize) + "%" : "");

        String speedLine = "";
        if (code == 5) {
            // Clamping at zero keeps a downloaded count above the total from giving a negative
            // remaining size. An empty ETA string from formatEta shows a still-calculating
            // placeholder.
            long remaining = Math.max(0L, totalSize - downloaded);
            long bps = update.bytesPerSecond;
            String eta = LauncherUtils.formatEta(remaining, bps);
            speedLine = "Tốc độ: " + LauncherUtils.formatSpeed(bps)
                    + "  •  Còn lại: " + (eta.isEmpty() ? "đang tính..." : "~" + eta);
        }
        speedText.setText(speedLine);
        fileText.setText(filename == null ? "" : "File: " + filename);

        // Every update starts from a default of primary button shown and enabled and secondary
        // button hidden; the switch then hides or relabels buttons only for the states that need
        // it.
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setEnabled(true);

        // The cases are values of LauncherUtils.ordinal(code), not raw status codes, so case numbers
        // do not match the status checks elsewhere in this method.
        switch (LauncherUtils.ordinal(code)) {
            // Before a download is offered, too little space (download size plus headroom, see
            // hasEnoughSpace) replaces the title and text with a low-space message and a retry
            // button.
            case 3:
                if (!hasEnoughSpace(update)) {
                    titleText.setText("KHÔNG ĐỦ DUNG LƯỢNG");
                    titleText.setTextColor(getColor(R.color.gn_red));
                    detailText.setText("Cần " + LauncherUtils.formatSize(required) + " (còn trống "
                            + LauncherUtils.formatSize(freeSpace) + "). Xóa bớt ứng dụng, ảnh hoặc video rồi bấm THỬ LẠI.");
                    primaryButton.setText("THỬ LẠI");
                    break;
                }
                // A null connectivity service is treated as unmetered here, matching the
                // auto-start check further down.
                ConnectivityManager connectivity =
                        (ConnectivityManager) dataManager.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity != null && connectivity.isActiveNetworkMetered() && !mobileDataAllowed) {
                    detailText.setText("Tải dữ liệu lần đầu: " + LauncherUtils.formatSize(required)
                            + ". Bạn đang dùng dữ liệu di động, nên dùng Wi-Fi.");
                    primaryButton.setText("TẢI BẰNG DỮ LIỆU DI ĐỘNG");
                } else {
                    detailText.setText("Tải dữ liệu lần đầu: " + LauncherUtils.formatSize(required));
                    primaryButton.setText("TẢI DỮ LIỆU GAME");
                }
                break;
            // While downloading, the pause button replaces the main button. The detail line tells
            // a first download (local version at INITIAL_STATE) apart from an update.
            case 4:
                detailText.setText((localVersion == INITIAL_STATE
                        ? "Tải dữ liệu lần đầu"
                        : "Cập nhật dữ liệu") + describeData(update));
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setText("TẠM DỪNG");
                secondaryButton.setVisibility(View.VISIBLE);
                break;
            case 5:
                detailText.setText("Các file đã kiểm tra SHA-256, đang đưa vào thư mục game. Đừng tắt ứng dụng.");
                primaryButton.setVisibility(View.GONE);
                break;
            case 2:
                detailText.setText("Dữ liệu game đã sẵn sàng" + describeData(update)
                        + ". Đang chuyển sang đăng nhập...");
                primaryButton.setText("TIẾP TỤC");
                break;
            case 6:
                detailText.setText("Bấm TIẾP TỤC để tải tiếp từ phần còn thiếu.");
                primaryButton.setText("TIẾP TỤC");
                break;
            case 7:
                detailText.setText(StatusFormatter.formatError(update));
                primaryButton.setText("THỬ LẠI");
                break;
            case 8:
                detailText.setText("Phiên bản GTA Network của bạn đã quá cũ. Hãy cập nhật ứng dụng để tiếp tục.");
                primaryButton.setText("CẬP NHẬT");
                break;
            // Cases 0 and 1 share a checking message; a known total switches it to the wording
            // about comparing data already on the device.
            case 0:
            case 1:
                detailText.setText(totalSize > 0
                        ? "Đang đối chiếu dữ liệu đã có trên máy"
                        : "Đang kiểm tra thiết bị, phiên bản và chữ ký dữ liệu");
                primaryButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // A first download starts by itself only when the network is not metered, or its type is
        // unknown, and space suffices. Otherwise the user must press the button set in the switch.
        if (code == 4 && localVersion == INITIAL_STATE) {
            ConnectivityManager connectivity =
                    (ConnectivityManager) dataManager.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((connectivity == null || !connectivity.isActiveNetworkMetered()) && hasEnoughSpace(update)) {
                requestNotificationOrStart();
                return;
            }
        }
        // Later updates (a local version above the initial state) start on their own regardless
        // of network type or free space.
        if (code == 4 && localVersion > INITIAL_STATE) {
            requestNotificationOrStart();
            return;
        }
        // Status 3 logs the data version and queues a DelayedTask 1.2 seconds later on
        // mainHandler. A status-3 update arriving twice queues two tasks, so any hand-off they
        // trigger must tolerate repeats, as openNextScreen does with its launching check.
        if (code == 3) {
            app.launcher.LauncherUtils.appendLog("SETUP", "game data ready: " + update.dataVersion);
            mainHandler.postDelayed(new DelayedTask(12, this), 1200L);
        }
    }

    /**
     * Appends the remote data version in parentheses, or nothing when the state has no remote
     * info, so callers can join it into a sentence without a check.
     */
    public static String describeData(DownloadState update) {
        GameDataInfo remote = update.remoteInfo;
        return remote == null ? "" : " (dữ liệu " + StatusFormatter.formatVersion(remote.version) + ")";
    }

    // Requires 64 MiB of headroom beyond the download size.
    public final boolean hasEnoughSpace(DownloadState update) {
        File external = dataManager.getExternalDir();
        long freeSpace = external == null ? 0L : external.getUsableSpace();
        // Worked example: a requiredBytes of 500,000,000 needs at least 567,108,864 usable bytes,
        // since 64 MiB is 67,108,864. A missing external dir counts as 0 free, so the check fails
        // for any non-negative requirement.
        return freeSpace >= update.requiredBytes + 64L * 1024L * 1024L;
    }

    /**
     * Starts the pending update, except on API 33 and later when notifications are not granted and
     * have never been asked for. Then it shows the permission request instead, and the start
     * happens in onRequestPermissionsResult.
     */
    public final void requestNotificationOrStart() {
        if (Build.VERSION.SDK_INT >= 33
                && !notificationAsked
                && LauncherUtils.checkPermissionCompat(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("notification_permission_asked", false)) {
            notificationAsked = true;
            // The flag is saved in this activity's private preferences before the request, so
            // later launches skip the request even if this activity dies before the result
            // arrives.
            getPreferences(MODE_PRIVATE).edit().putBoolean("notification_permission_asked", true).apply();
            LauncherUtils.requestPermissionsCompat(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7411);
        } else {
            dataManager.startPendingUpdate();
        }
    }

    /**
     * Hands off to the next screen at most once per activity instance. A non-blank cached token
     * leads to MainActivity, otherwise to LoginActivity, and a launcher_config extra received by
     * this activity is passed along. Returns at once if already launching or finishing.
     */
    public final void openNextScreen() {
        if (launching || isFinishing()) {
            return;
        }
        // Set before startActivity, so onResult stops touching views and a second call returns
        // early.
        launching = true;
        String token = LauncherPrefs.cachedToken;
        Intent nextIntent = new Intent(this, token != null && !token.trim().isEmpty()
                ? MainActivity.class
                : LoginActivity.class);
        String config = getIntent().getStringExtra("launcher_config");
        if (config != null) {
            nextIntent.putExtra("launcher_config", config);
        }
        startActivity(nextIntent);
        // The fade transition is set right after startActivity so it applies to that switch,
        // before finish closes this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
