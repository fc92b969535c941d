/*
 * Packs many small main-thread or follow-up tasks into one Runnable class: a kind number picks one
 * branch of run, and target and payload are cast to the types that branch expects. Branches drain
 * a serial executor, show a backdrop bitmap, show server status on the login screen, and build
 * dialogs listing unexpected game files or a crash log. Others label a seek bar, start APK
 * installs, report download failures, run an update install on an UpdateManager, and forward
 * download state to its listeners. Most activity branches first check that the activity is not
 * finishing or destroyed, so late results are dropped.
 */
package app.layout;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevio.launcher.ui.LoginActivity;
import com.dornevio.launcher.ui.MainActivity;
import com.dornevio.launcher.ui.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import vn.dornevio.game.R;

public final class SwitchRunnable implements Runnable {

    /**
     * Kinds 0 to 8 and 10 to 12 have their own cases. Any other value, 9 included, falls to the
     * default branch, which notifies download listeners.
     */
    public final int kind;
    /**
     * target and payload are cast inside the branch chosen by kind, so a pair that does not match
     * its kind throws ClassCastException only when run executes.
     */
    public final Object target;
    public final Object payload;

    /**
     * Fixes kind 5: the label is the target and the seek bar is the payload. The percent table is
     * read from LauncherUtils.PERCENT_STEPS at run time.
     */
    public SwitchRunnable(TextView textView, int[] presets, SeekBar seekBar) {
        this.kind = 5;
        this.target = textView;
        this.payload = seekBar;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SerialExecutor serialExecutor = (SerialExecutor) this.target;
                Runnable runnable = (Runnable) this.payload;
                // The finally block runs even when the task throws or the try returns, so the
                // executor always moves on to its next queued task.
                try {
                    runnable.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 1:
                BackdropCallback backdropCallback = (BackdropCallback) this.target;
                Bitmap background = (Bitmap) this.payload;
                BackdropView backdropView = (BackdropView) backdropCallback.first;
                FrameLayout backdropFrame = (FrameLayout) backdropCallback.second;
                // A null bitmap leaves the backdrop unchanged and schedules nothing. Otherwise the
                // frame action is posted to run 520 ms after the bitmap is set.
                if (background != null) {
                    backdropView.setBitmap(background, true);
                    backdropView.postDelayed(new DeferredAction(8, backdropFrame), 520L);
                }
                return;
            case 2:
                LoginActivity loginActivity = (LoginActivity) this.target;
                JSONObject serverStatus = (JSONObject) this.payload;
                // A response that arrives while the activity is finishing is ignored.
                if (!loginActivity.isFinishing()) {
                    // A missing or false "online" flag shows status -1. Missing counts print as 0,
                    // so {"online":true,"players":12} gives "12/0".
                    if (serverStatus.optBoolean("online")) {
                        loginActivity.connectionStatus.setStatus(1, "Đang hoạt động  ·  " + serverStatus.optInt("players", 0) + "/"
                                + serverStatus.optInt("maxPlayers", 0) + " người");
                        return;
                    }
                    loginActivity.connectionStatus.setStatus(-1, "Máy chủ ngoại tuyến");
                    return;
                }
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.target;
                AnimationHolder animationHolder = (AnimationHolder) this.payload;
                // The buttons and detail text are updated before the lifecycle check, so they
                // change even when no dialog is shown.
                mainActivity.actionButton.setEnabled(true);
                mainActivity.pauseButton.setEnabled(true);
                List<FileEntry> files = (List<FileEntry>) animationHolder.files;
                int fileCount = files.size();
                LauncherUtils.setTextIfChanged(mainActivity.detailText, "Phát hiện " + fileCount + " file lạ trong thư mục game. Hãy xóa để vào game.");
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    boolean isSmallScreen = LauncherUtils.isSmallScreen(mainActivity);
                    LinearLayout content = LauncherUtils.createVerticalLayout(mainActivity);
                    content.setGravity(Gravity.CENTER_HORIZONTAL);
                    content.setPadding(LauncherUtils.dpToPx(22.0f, mainActivity), LauncherUtils.dpToPx(isSmallScreen ? 14.0f : 20.0f, mainActivity), LauncherUtils.dpToPx(22.0f, mainActivity), LauncherUtils.dpToPx(4.0f, mainActivity));
                    TextView alertIcon = LauncherUtils.createLetterSpacedLabel(mainActivity, "!", isSmallScreen ? 20.0f : 24.0f, R.color.gn_ink, R.font.montserrat_black, 0.0f);
                    // The "!" is centered inside its badge, and the badge is an oval.
                    alertIcon.setGravity(Gravity.CENTER);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.OVAL);
                    gradientDrawable.setColor(mainActivity.getColor(R.color.gn_red));
                    gradientDrawable.setStroke(LauncherUtils.dpToPx(5.0f, mainActivity), 872369485);
                    alertIcon.setBackground(gradientDrawable);
                    int iconSize = LauncherUtils.dpToPx(isSmallScreen ? 40.0f : 52.0f, mainActivity);
                    content.addView(alertIcon, new LinearLayout.LayoutParams(iconSize, iconSize));
                    TextView title = LauncherUtils.createLetterSpacedLabel(mainActivity, "PHÁT HIỆN FILE LẠ", isSmallScreen ? 15.0f : 17.0f, R.color.gn_ink, R.font.montserrat_black, 0.06f);
                    title.setGravity(Gravity.CENTER);
                    content.addView(title, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, isSmallScreen ? 10 : 14, 0, 0));
                    TextView warning = LauncherUtils.createLetterSpacedLabel(mainActivity, "VUI LÒNG XÓA FILE LẠ ĐỂ VÀO GAME", 10.5f, R.color.gn_red, R.font.montserrat_bold, 0.14f);
                    warning.setGravity(Gravity.CENTER);
                    content.addView(warning, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, 6, 0, 0));
                    ViewGroup summaryRow = LauncherUtils.createHorizontalLayout(mainActivity);
                    summaryRow.addView(LauncherUtils.createLetterSpacedLabel(mainActivity, fileCount + " FILE LẠ", 9.5f, R.color.gn_muted, R.font.montserrat_bold, 0.16f), new LinearLayout.LayoutParams(0, -2, 1.0f));
                    // The size total covers every entry, including those beyond the 200-row cap
                    // below.
                    long totalSize = 0;
                    for (FileEntry fileEntry : files) {
                        totalSize = totalSize + fileEntry.size;
                    }
                    summaryRow.addView(LauncherUtils.createLetterSpacedLabel(mainActivity, LauncherUtils.formatSize(totalSize), 9.5f, R.color.gn_muted, R.font.montserrat_bold, 0.16f), new LinearLayout.LayoutParams(-2, -2));
                    content.addView(summaryRow, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 2, isSmallScreen ? 12 : 16, 2, 6));
                    LinearLayout fileList = LauncherUtils.createVerticalLayout(mainActivity);
                    fileList.setPadding(LauncherUtils.dpToPx(12.0f, mainActivity), LauncherUtils.dpToPx(6.0f, mainActivity), LauncherUtils.dpToPx(12.0f, mainActivity), LauncherUtils.dpToPx(6.0f, mainActivity));
                    // At most 200 rows are built. For example, 250 files give 200 rows plus a
                    // trailing label counting the other 50.
                    int rowCount = Math.min(fileCount, 200);
                    for (int i = 0; i < rowCount; i++) {
                        FileEntry entry = files.get(i);
                        ViewGroup row = LauncherUtils.createHorizontalLayout(mainActivity);
                        TextView pathLabel = LauncherUtils.createSingleLineLabel(mainActivity, entry.path, 11.0f, R.color.gn_ink, R.font.montserrat_medium);
                        pathLabel.setTypeface(Typeface.MONOSPACE);
                        pathLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                        row.addView(pathLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        // A link entry shows a fixed label where a plain file shows its formatted
                        // size.
                        row.addView(LauncherUtils.createLetterSpacedLabel(mainActivity, entry.isLink ? "liên kết" : LauncherUtils.formatSize(entry.size), 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f), LauncherUtils.createLayoutParams(mainActivity, -2, -2, 10, 0, 0, 0));
                        fileList.addView(row, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, 4, 0, 4));
                    }
                    if (fileCount > rowCount) {
                        TextView moreLabel = LauncherUtils.createLetterSpacedLabel(mainActivity, "… và " + (fileCount - rowCount) + " file khác", 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f);
                        moreLabel.setGravity(Gravity.CENTER);
                        fileList.addView(moreLabel, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, 4, 0, 4));
                    }
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.setBackground(LauncherUtils.createRoundedDrawable(mainActivity.getColor(R.color.gn_glass_field), 10, mainActivity));
                    scrollView.addView(fileList);
                    // The box grows about 24 dp per file up to 3 rows on small screens and 5
                    // otherwise, plus 14 dp padding. For example, 2 files give 2*24+14 = 62 dp,
                    // and 9 files on a large screen give 5*24+14 = 134 dp; further rows scroll.
                    int listHeight = LauncherUtils.dpToPx(Math.min(fileCount, isSmallScreen ? 3 : 5) * 24 + 14, mainActivity);
                    content.addView(scrollView, new LinearLayout.LayoutParams(-1, listHeight));
                    TextView note = LauncherUtils.createLetterSpacedLabel(mainActivity, "Launcher chỉ xóa đúng các file trong danh sách, trong thư mục game. Cấu hình, log, cache và dữ liệu của bạn được giữ nguyên.", 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f);
                    note.setGravity(Gravity.CENTER);
                    note.setLineSpacing(0.0f, 1.15f);
                    content.addView(note, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, isSmallScreen ? 8 : 12, 0, 0));
                    DialogBuilder dialogBuilder = new DialogBuilder(mainActivity);
                    DialogParams dialogParams = dialogBuilder.params;
                    dialogParams.contentView = content;
                    dialogParams.positiveText = "XÓA FILE LẠ";
                    // The positive button gets no listener here. The show listener receives the
                    // activity, the dialog and the holder with the file list.
                    dialogParams.positiveListener = null;
                    dialogParams.negativeText = "HỦY";
                    android.app.AlertDialog dialog = dialogBuilder.create();
                    // A tap outside the dialog does not cancel it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnShowListener(new ClearFilesShowListener(mainActivity, dialog, animationHolder));
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.gn_panel_solid);
                    }
                    dialog.show();
                    return;
                }
                return;
            case 4:
                MainActivity errorActivity = (MainActivity) this.target;
                HttpException errorNotice = (HttpException) this.payload;
                // The user-facing text comes from the exception's userMessage.
                Toast.makeText(errorActivity, errorNotice.userMessage(), Toast.LENGTH_LONG).show();
                return;
            case 5:
                TextView textView = (TextView) this.target;
                int[] steps = app.launcher.LauncherUtils.PERCENT_STEPS;
                SeekBar seekBar = (SeekBar) this.payload;
                // The seek bar progress indexes PERCENT_STEPS, so its maximum must stay below that
                // array's length.
                int percent = app.launcher.LauncherUtils.snapPercent(steps[seekBar.getProgress()]);
                StringBuilder label = new StringBuilder();
                String text = "Theo preset";
                // A snapped value of 0 shows the preset label. Any other value, for example 75,
                // shows "75%".
                if (percent != 0) {
                    StringBuilder percentText = new StringBuilder();
                    percentText.append(percent);
                    percentText.append("%");
                    text = percentText.toString();
                }
                label.append(text);
                textView.setText(label.toString());
                return;
            case 6:
                MainActivity installActivity = (MainActivity) this.target;
                File downloadedApk = (File) this.payload;
                // The APK is handed on only while the activity is alive.
                if (!installActivity.isFinishing() && !installActivity.isDestroyed()) {
                    // The file is stored on the activity before installApk runs.
                    installActivity.downloadedApk = downloadedApk;
                    installActivity.installApk(downloadedApk);
                }
                return;
            case 7:
                MainActivity failedActivity = (MainActivity) this.target;
                Exception error = (Exception) this.payload;
                if (!failedActivity.isFinishing() && !failedActivity.isDestroyed()) {
                    // Sets state 5 with the error message, or a fixed fallback when the message is
                    // null or empty. The UI is then redrawn from the current install state.
                    failedActivity.updateState = 5;
                    failedActivity.statusMessage = (error.getMessage() == null || error.getMessage().isEmpty()) ? "Không tải được bản cập nhật." : error.getMessage();
                    failedActivity.refreshUi(failedActivity.gameInstall.state);
                    return;
                }
                return;
            case 8:
                MainActivity crashActivity = (MainActivity) this.target;
                CrashReport crashReport = (CrashReport) this.payload;
                if (!crashActivity.isFinishing() && !crashActivity.isDestroyed()) {
                    // With no stored report, a short dialog with only a close button is shown and
                    // no log entry is written.
                    if (crashReport == null) {
                        DialogBuilder emptyLogBuilder = new DialogBuilder(crashActivity);
                        DialogParams emptyLogParams = emptyLogBuilder.params;
                        emptyLogParams.titleText = "LOG CRASH";
                        emptyLogParams.messageText = "Chưa có lần văng game nào được ghi lại trên máy này. Khi game văng, log sẽ tự lưu ở đây (chỉ giữ lần mới nhất).";
                        emptyLogParams.negativeText = "ĐÓNG";
                        emptyLogBuilder.create().show();
                        return;
                    }
                    String report = (String) crashReport.text;
                    long timestamp = crashReport.timestamp;
                    // A timestamp of zero or below leaves the date empty, so later labels carry an
                    // empty date.
                    String crashDate = timestamp > 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(timestamp)) : "";
                    String version = crashActivity.gameInstall.state.dataVersion == null ? "" : crashActivity.gameInstall.state.dataVersion;
                    StringBuilder crashInfo = new StringBuilder();
                    crashInfo.append(crashDate);
                    crashInfo.append(" | APK ");
                    String apkVersion = "?";
                    try {
                        // If the package version can't be read, "?" stays in its place.
                        apkVersion = crashActivity.getPackageManager().getPackageInfo(crashActivity.getPackageName(), 0).versionName;
                    } catch (Exception unused) {
                    }
                    crashInfo.append(apkVersion);
                    String crashInfoText = crashInfo.toString();
                    StringBuilder header = new StringBuilder();
                    header.append("Demo Server log crash");
                    // The header is the fixed title, then the data version when it is set, then
                    // the date and APK version, joined by " | ".
                    if (!(version == null || version.isEmpty())) {
                        header.append(" | ");
                        header.append(version);
                    }
                    if (!(crashInfoText == null || crashInfoText.isEmpty())) {
                        header.append(" | ");
                        header.append(crashInfoText);
                    }
                    header.append('\n');
                    ArrayList<String> frames = new ArrayList<>();
                    ArrayList<String> logLines = new ArrayList<>();
                    boolean inLogLines = false;
                    // The report is split on LF and each CR is removed, so CRLF reports parse the
                    // same way.
                    for (String rawLine : report.split("\n")) {
                        String line = rawLine.replace("\r", "");
                        // The "last log lines" marker line itself is dropped. Following lines that
                        // start with two spaces are trimmed, cut to 110 chars and collected as log
                        // lines. The first line without that indent ends the block and then goes
                        // through the checks below.
                        if (line.startsWith("last log lines")) {
                            inLogLines = true;
                        } else {
                            if (inLogLines) {
                                if (line.startsWith("  ")) {
                                    logLines.add(ExitInfoRecorder.truncateLine(110, line.trim()));
                                    continue;
                                }
                                inLogLines = false;
                            }
                            // Lines with a known prefix are copied into the header, cut at 160
                            // chars, but "description: null" is skipped. The number of header
                            // lines has no cap here.
                            if (line.startsWith("app: ") || line.startsWith("device: ") || line.startsWith("thread: ") || line.startsWith("signal: ") || line.startsWith("stage ") || line.startsWith("ui: ") || line.startsWith("game: ") || line.startsWith("player: ") || line.startsWith("pc: ") || line.startsWith("lr: ") || line.startsWith("reason: ") || (line.startsWith("description: ") && !line.equals("description: null")) || line.startsWith("java.") || line.startsWith("Caused by")) {
                                header.append(ExitInfoRecorder.truncateLine(160, line));
                                header.append('\n');
                            } else if (ExitInfoRecorder.FRAME_PATTERN.matcher(line).matches() && frames.size() < 10) {
                                frames.add(line.trim());
                            } else if (line.startsWith("\tat ") && frames.size() < 10) {
                                frames.add(line.trim());
                            }
                        }
                    }
                    StringBuilder compact = new StringBuilder(header);
                    if (!frames.isEmpty()) {
                        compact.append("frames:\n");
                        for (String frame : frames) {
                            // Each frame costs its length plus 3 for the indent and newline. The
                            // list stops at the first frame that would pass 1900: with the text at
                            // 1860, a 40-char frame gives 1903 and ends it.
                            if (compact.length() + frame.length() + 3 > 1900) {
                                break;
                            }
                            compact.append("  ");
                            compact.append(frame);
                            compact.append('\n');
                        }
                    }
                    // The budget of 1895 leaves 5 chars for the "log:" heading and its newline, so
                    // the log section plus heading stays within 1900.
                    if (!logLines.isEmpty() && compact.length() + 6 < 1900) {
                        // keep as many of the newest log lines as still fit
                        int budget = 1895 - compact.length();
                        int firstKept = logLines.size();
                        int usedLength = 0;
                        // Lines are taken from the newest backward while each one's length + 3
                        // still fits. For example, with a budget of 100 and lines of 40, 30, 50
                        // (oldest first): 50+3=53 fits, 30+3+53=86 fits, and 40+3+86=129 does not,
                        // so the last two are kept in original order.
                        while (firstKept > 0 && logLines.get(firstKept - 1).length() + usedLength + 3 <= budget) {
                            usedLength += logLines.get(firstKept - 1).length() + 3;
                            firstKept--;
                        }
                        // If even the newest line does not fit, no log heading is written.
                        if (firstKept < logLines.size()) {
                            compact.append("log:\n");
                            while (firstKept < logLines.size()) {
                                compact.append("  ");
                                compact.append(logLines.get(firstKept));
                                compact.append('\n');
                                firstKept++;
                            }
                        }
                    }
                    // The final cut at 1900 is needed because header lines alone are not limited
                    // and can exceed it.
                    String compactText = compact.length() > 1900 ? compact.substring(0, 1900) : compact.toString();
                    // The full text is the compact part, a separator, then the untouched report.
                    // Both strings go to the show listener.
                    String fullLog = compactText + "\n\n----- TOÀN BỘ LOG -----\n" + report;
                    // One log entry is written each time this dialog is built.
                    app.launcher.LauncherUtils.appendLog("crashlog", "shown: crash at " + crashDate);
                    LinearLayout content = LauncherUtils.createVerticalLayout(crashActivity);
                    content.setPadding(LauncherUtils.dpToPx(20.0f, crashActivity), LauncherUtils.dpToPx(16.0f, crashActivity), LauncherUtils.dpToPx(20.0f, crashActivity), LauncherUtils.dpToPx(4.0f, crashActivity));
                    content.addView(LauncherUtils.createLetterSpacedLabel(crashActivity, "LOG CRASH", 17.0f, R.color.gn_ink, R.font.montserrat_black, 0.06f));
                    content.addView(LauncherUtils.createLetterSpacedLabel(crashActivity, "LẦN VĂNG GẦN NHẤT · " + crashDate, 10.5f, R.color.gn_red, R.font.montserrat_bold, 0.1f), LauncherUtils.createLayoutParams(crashActivity, -1, -2, 0, 6, 0, 0));
                    // The single-line label is turned into an unlimited, unellipsized, selectable,
                    // monospace block, so the whole log can be scrolled and selected.
                    TextView logView = LauncherUtils.createSingleLineLabel(crashActivity, fullLog, 9.5f, R.color.gn_ink, R.font.montserrat_medium);
                    logView.setTypeface(Typeface.MONOSPACE);
                    logView.setSingleLine(false);
                    logView.setMaxLines(Integer.MAX_VALUE);
                    logView.setEllipsize(null);
                    logView.setTextIsSelectable(true);
                    logView.setPadding(LauncherUtils.dpToPx(10.0f, crashActivity), LauncherUtils.dpToPx(8.0f, crashActivity), LauncherUtils.dpToPx(10.0f, crashActivity), LauncherUtils.dpToPx(8.0f, crashActivity));
                    ScrollView logScroll = new ScrollView(crashActivity);
                    logScroll.setBackground(LauncherUtils.createRoundedDrawable(crashActivity.getColor(R.color.gn_glass_field), 10, crashActivity));
                    logScroll.addView(logView);
                    // The log box takes 42% of the screen height on small screens and 50%
                    // otherwise. For example, 2000 px gives 840 or 1000 px.
                    content.addView(logScroll, LauncherUtils.createLayoutParams(crashActivity, -1, (int) (crashActivity.getResources().getDisplayMetrics().heightPixels * (LauncherUtils.isSmallScreen(crashActivity) ? 0.42f : 0.5f)), 0, 10, 0, 0));
                    TextView hint = LauncherUtils.createLetterSpacedLabel(crashActivity, "SAO CHÉP: bản gọn, vừa 1 tin nhắn Discord. CHÉP ĐẦY ĐỦ: toàn bộ log (dài, Discord sẽ gửi thành file). Dán vào ticket gửi admin.", 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f);
                    hint.setLineSpacing(0.0f, 1.15f);
                    content.addView(hint, LauncherUtils.createLayoutParams(crashActivity, -1, -2, 0, 8, 0, 0));
                    DialogBuilder crashLogBuilder = new DialogBuilder(crashActivity);
                    DialogParams crashLogParams = crashLogBuilder.params;
                    crashLogParams.contentView = content;
                    crashLogParams.positiveText = "SAO CHÉP";
                    // No listener is set on the positive button here. The dialog has three
                    // buttons: copy, copy in full, and close.
                    crashLogParams.positiveListener = null;
                    crashLogParams.neutralText = "CHÉP ĐẦY ĐỦ";
                    crashLogParams.negativeText = "ĐÓNG";
                    android.app.AlertDialog dialog = crashLogBuilder.create();
                    dialog.setOnShowListener(new CrashLogShowListener(crashActivity, dialog, compactText, fullLog));
                    dialog.show();
                    return;
                }
                return;
            case 10:
                SplashActivity splashActivity = (SplashActivity) this.target;
                File checkedApk = (File) this.payload;
                if (!splashActivity.isFinishing() && !splashActivity.isDestroyed()) {
                    // apkFile is set before the installer is started, and the progress bar is
                    // hidden.
                    splashActivity.apkFile = checkedApk;
                    splashActivity.titleText.setText("ĐÃ KIỂM TRA APK. ĐANG CÀI ĐẶT...");
                    splashActivity.subtitleText.setText("Bấm CẬP NHẬT trên hộp thoại của Android.");
                    splashActivity.progressBar.setVisibility(View.GONE);
                    LauncherUtils.installApk(splashActivity, checkedApk);
                    return;
                }
                return;
            case 11:
                ((SplashActivity) this.target).subtitleText.setText((String) this.payload);
                return;
            case 12:
                UpdateManager updateManager = (UpdateManager) this.target;
                PendingUpdate updatePendingUpdate = (PendingUpdate) this.payload;
                Manifest updateManifest = (Manifest) updatePendingUpdate.manifest;
                // The profile is read once and used for every state update in this branch,
                // including the failure paths.
                String profile = updateManifest.profile;
                try {
                    // A null storage directory throws STORAGE_UNAVAILABLE, which is handled by the
                    // IOException branch below.
                    File externalDir = updateManager.getExternalDir();
                    if (externalDir != null) {
                        // The API base is chosen before the objects URL is asked for. The patcher is
                        // stored first, so a pause during that request stops it at its first check.
                        updateManager.stateStore.verifyApiUrl();
                        DownloadTask patcher = updateManager.patcher = updateManager.createPatcher(externalDir, updateManager.getInstallState(), updateManager.stateStore.prefs.getString("gpu_format", null));
                        String objectsBaseUrl = (String) AnimationHolder.resolveObjectsBaseUrl(new ApiClient(), profile).value;
                        patcher.apply(updatePendingUpdate, objectsBaseUrl, new BackdropCallback(updateManager, profile));
                        // After apply returns, the patcher and pending update are cleared and
                        // installing is set. State 3 is then reported with a start time of 0.
                        updateManager.patcher = null;
                        updateManager.pendingUpdate = null;
                        updateManager.installing = true;
                        app.launcher.LauncherUtils.appendLog("UPDATE", "installed version " + updateManifest.version + " (" + updateManifest.resourceVersion + ")");
                        updateManager.updateState(3, 0L, profile, null);
                        return;
                    }
                    throw new IOException("STORAGE_UNAVAILABLE");
                } catch (InterruptedIOException e) {
                    updateManager.patcher = null;
                    if (e instanceof SocketTimeoutException) {
                        updateManager.classifyError(e);
                        updateManager.updateState(8, updatePendingUpdate.startMs, profile, UpdateManager.describeError(e));
                        return;
                    }
                    updateManager.updateState(7, updatePendingUpdate.startMs, profile, null);
                    return;
                } catch (IOException | RuntimeException e) {
                    updateManager.patcher = null;
                    File externalDir = updateManager.getExternalDir();
                    // suppressed becomes true only when storage exists and an install file is
                    // already present. A fresh patcher is built just to read its installFile path.
                    updateManager.suppressed = externalDir != null && updateManager.createPatcher(externalDir, updateManager.getInstallState(), updateManager.stateStore.prefs.getString("gpu_format", null)).installFile.isFile();
                    app.launcher.LauncherUtils.appendLog("FAILED", "UPDATE_DOWNLOAD " + e);
                    updateManager.classifyError(e);
                    updateManager.updateState(8, updatePendingUpdate.startMs, profile, UpdateManager.describeError(e));
                    return;
                }
            default:
                UpdateManager manager = (UpdateManager) this.target;
                DownloadState downloadState = (DownloadState) this.payload;
                // Iterating the CopyOnWriteArrayList walks a snapshot, so listeners added or
                // removed during notification cause no ConcurrentModificationException and do not
                // affect this round.
                for (app.launcher.ResultListener downloadListener : (CopyOnWriteArrayList<app.launcher.ResultListener>) manager.listeners) {
                    downloadListener.onResult(downloadState);
                }
                return;
        }
    }

    /**
     * The general constructor: the caller must pair target and payload with the types that kind's
     * branch casts to.
     */
    public SwitchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
