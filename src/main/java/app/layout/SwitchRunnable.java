package app.layout;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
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

/**
 * One runnable class serves many posted tasks. The kind field picks the branch, and target and
 * payload are cast to the types that branch expects.
 */
public final class SwitchRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Builds a kind 5 task: the target is the label and the payload is the seek bar.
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
                // A null bitmap leaves the backdrop as it was and schedules nothing.
                if (background != null) {
                    backdropView.setBitmap(background, true);
                    // The frame's deferred action fires 520 ms after the new bitmap is set.
                    backdropView.postDelayed(new DeferredAction(8, backdropFrame), 520L);
                }
                return;
            case 2:
                LoginActivity loginActivity = (LoginActivity) this.target;
                JSONObject jSONObject = (JSONObject) this.payload;
                // Results that arrive after the activity has started finishing are dropped.
                if (!loginActivity.isFinishing()) {
                    if (jSONObject.optBoolean("online")) {
                        // Missing player counts show as 0; for example, {"online":true} gives
                        // "0/0".
                        loginActivity.connectionStatus.setStatus(1, "Đang hoạt động  ·  " + jSONObject.optInt("players", 0) + "/"
                                + jSONObject.optInt("maxPlayers", 0) + " người");
                        return;
                    }
                    loginActivity.connectionStatus.setStatus(-1, "Máy chủ ngoại tuyến");
                    return;
                }
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.target;
                AnimationHolder animationHolder = (AnimationHolder) this.payload;
                // The buttons are re-enabled before the lifecycle check, so they come back even
                // when no dialog can be shown.
                mainActivity.actionButton.setEnabled(true);
                mainActivity.pauseButton.setEnabled(true);
                List<FileEntry> list = (List<FileEntry>) animationHolder.files;
                int size = list.size();
                LauncherUtils.setTextIfChanged(mainActivity.detailText, "Phát hiện " + size + " file lạ trong thư mục game. Hãy xóa để vào game.");
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    boolean isSmallScreen = LauncherUtils.isSmallScreen(mainActivity);
                    LinearLayout createVerticalLayout = LauncherUtils.createVerticalLayout(mainActivity);
                    createVerticalLayout.setGravity(1);
                    createVerticalLayout.setPadding(LauncherUtils.dpToPx(22.0f, mainActivity), LauncherUtils.dpToPx(isSmallScreen ? 14.0f : 20.0f, mainActivity), LauncherUtils.dpToPx(22.0f, mainActivity), LauncherUtils.dpToPx(4.0f, mainActivity));
                    TextView createLetterSpacedLabel = LauncherUtils.createLetterSpacedLabel(mainActivity, "!", isSmallScreen ? 20.0f : 24.0f, R.color.gn_ink, R.font.montserrat_black, 0.0f);
                    // Gravity 17 centers the "!" inside its badge; GradientDrawable shape 1 makes
                    // the badge an oval.
                    createLetterSpacedLabel.setGravity(17);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(1);
                    gradientDrawable.setColor(mainActivity.getColor(R.color.gn_red));
                    gradientDrawable.setStroke(LauncherUtils.dpToPx(5.0f, mainActivity), 872369485);
                    createLetterSpacedLabel.setBackground(gradientDrawable);
                    int dpToPx = LauncherUtils.dpToPx(isSmallScreen ? 40.0f : 52.0f, mainActivity);
                    createVerticalLayout.addView(createLetterSpacedLabel, new LinearLayout.LayoutParams(dpToPx, dpToPx));
                    TextView createLetterSpacedLabel2 = LauncherUtils.createLetterSpacedLabel(mainActivity, "PHÁT HIỆN FILE LẠ", isSmallScreen ? 15.0f : 17.0f, R.color.gn_ink, R.font.montserrat_black, 0.06f);
                    createLetterSpacedLabel2.setGravity(17);
                    createVerticalLayout.addView(createLetterSpacedLabel2, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, isSmallScreen ? 10 : 14, 0, 0));
                    TextView createLetterSpacedLabel3 = LauncherUtils.createLetterSpacedLabel(mainActivity, "VUI LÒNG XÓA FILE LẠ ĐỂ VÀO GAME", 10.5f, R.color.gn_red, R.font.montserrat_bold, 0.14f);
                    createLetterSpacedLabel3.setGravity(17);
                    createVerticalLayout.addView(createLetterSpacedLabel3, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, 6, 0, 0));
                    ViewGroup createHorizontalLayout = LauncherUtils.createHorizontalLayout(mainActivity);
                    createHorizontalLayout.addView(LauncherUtils.createLetterSpacedLabel(mainActivity, size + " FILE LẠ", 9.5f, R.color.gn_muted, R.font.montserrat_bold, 0.16f), new LinearLayout.LayoutParams(0, -2, 1.0f));
                    // The total covers every entry, including those beyond the 200 rows listed
                    // below.
                    long j = 0;
                    for (FileEntry fileEntry : list) {
                        j = j + fileEntry.size;
                    }
                    createHorizontalLayout.addView(LauncherUtils.createLetterSpacedLabel(mainActivity, LauncherUtils.formatSize(j), 9.5f, R.color.gn_muted, R.font.montserrat_bold, 0.16f), new LinearLayout.LayoutParams(-2, -2));
                    createVerticalLayout.addView(createHorizontalLayout, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 2, isSmallScreen ? 12 : 16, 2, 6));
                    LinearLayout createVerticalLayout2 = LauncherUtils.createVerticalLayout(mainActivity);
                    createVerticalLayout2.setPadding(LauncherUtils.dpToPx(12.0f, mainActivity), LauncherUtils.dpToPx(6.0f, mainActivity), LauncherUtils.dpToPx(12.0f, mainActivity), LauncherUtils.dpToPx(6.0f, mainActivity));
                    // At most 200 rows are built. The rest are summed up in one "… và N file khác"
                    // line.
                    int min = Math.min(size, 200);
                    for (int i = 0; i < min; i++) {
                        FileEntry fileEntry2 = (FileEntry) list.get(i);
                        ViewGroup createHorizontalLayout2 = LauncherUtils.createHorizontalLayout(mainActivity);
                        TextView createSingleLineLabel = LauncherUtils.createSingleLineLabel(mainActivity, fileEntry2.path, 11.0f, R.color.gn_ink, R.font.montserrat_medium);
                        createSingleLineLabel.setTypeface(Typeface.MONOSPACE);
                        createSingleLineLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                        createHorizontalLayout2.addView(createSingleLineLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        // Links show a label instead of a size.
                        createHorizontalLayout2.addView(LauncherUtils.createLetterSpacedLabel(mainActivity, fileEntry2.isLink ? "liên kết" : LauncherUtils.formatSize(fileEntry2.size), 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f), LauncherUtils.createLayoutParams(mainActivity, -2, -2, 10, 0, 0, 0));
                        createVerticalLayout2.addView(createHorizontalLayout2, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, 4, 0, 4));
                    }
                    if (size > min) {
                        TextView createLetterSpacedLabel4 = LauncherUtils.createLetterSpacedLabel(mainActivity, "… và " + (size - min) + " file khác", 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f);
                        createLetterSpacedLabel4.setGravity(17);
                        createVerticalLayout2.addView(createLetterSpacedLabel4, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, 4, 0, 4));
                    }
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.setBackground(LauncherUtils.createRoundedDrawable(mainActivity.getColor(R.color.gn_glass_field), 10, mainActivity));
                    scrollView.addView(createVerticalLayout2);
                    // The visible height fits 3 rows on small screens and 5 otherwise, at 24 dp
                    // each plus 14 dp. For example, 7 files on a normal screen give 5 × 24 + 14 =
                    // 134 dp, and 2 files give 62 dp.
                    int dpToPx2 = LauncherUtils.dpToPx(Math.min(size, isSmallScreen ? 3 : 5) * 24 + 14, mainActivity);
                    createVerticalLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, dpToPx2));
                    TextView createLetterSpacedLabel5 = LauncherUtils.createLetterSpacedLabel(mainActivity, "Launcher chỉ xóa đúng các file trong danh sách, trong thư mục game. Cấu hình, log, cache và dữ liệu của bạn được giữ nguyên.", 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f);
                    createLetterSpacedLabel5.setGravity(17);
                    createLetterSpacedLabel5.setLineSpacing(0.0f, 1.15f);
                    createVerticalLayout.addView(createLetterSpacedLabel5, LauncherUtils.createLayoutParams(mainActivity, -1, -2, 0, isSmallScreen ? 8 : 12, 0, 0));
                    DialogBuilder dialogBuilder = new DialogBuilder(mainActivity);
                    DialogParams dialogParams = (DialogParams) dialogBuilder.params;
                    dialogParams.contentView = createVerticalLayout;
                    dialogParams.positiveText = "XÓA FILE LẠ";
                    dialogParams.positiveListener = null;
                    dialogParams.negativeText = "HỦY";
                    android.app.AlertDialog create = dialogBuilder.create();
                    // Taps outside the dialog do not dismiss it.
                    create.setCanceledOnTouchOutside(false);
                    create.setOnShowListener(new ClearFilesShowListener(mainActivity, create, animationHolder));
                    // The background is replaced only when the dialog has a window.
                    if (create.getWindow() != null) {
                        create.getWindow().setBackgroundDrawableResource(R.drawable.gn_panel_solid);
                    }
                    create.show();
                    return;
                }
                return;
            case 4:
                MainActivity mainActivity4 = (MainActivity) this.target;
                HttpException errorNotice = (HttpException) this.payload;
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(mainActivity4, errorNotice.userMessage(), 1).show();
                return;
            case 5:
                TextView textView = (TextView) this.target;
                int[] iArr = app.launcher.LauncherUtils.PERCENT_STEPS;
                SeekBar seekBar = (SeekBar) this.payload;
                // The seek bar progress indexes PERCENT_STEPS, so its maximum must stay below that
                // array's length.
                int percentOf = app.launcher.LauncherUtils.snapPercent(iArr[seekBar.getProgress()]);
                StringBuilder sb6 = new StringBuilder();
                Object obj = "Theo preset";
                // A percentage of 0 means the preset decides, and it is shown as text instead of
                // "0%".
                if (percentOf != 0) {
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append(percentOf);
                    sb7.append("%");
                    obj = sb7.toString();
                }
                sb6.append(obj);
                textView.setText(sb6.toString());
                return;
            case 6:
                MainActivity mainActivity6 = (MainActivity) this.target;
                File file1 = (File) this.payload;
                if (!mainActivity6.isFinishing() && !mainActivity6.isDestroyed()) {
                    // The file is stored on the activity before installApk runs.
                    mainActivity6.downloadedApk = file1;
                    mainActivity6.installApk(file1);
                }
                return;
            case 7:
                MainActivity mainActivity2 = (MainActivity) this.target;
                Exception exc = (Exception) this.payload;
                if (!mainActivity2.isFinishing() && !mainActivity2.isDestroyed()) {
                    // Sets phase 5 with a message. A null or empty exception message falls back to
                    // a fixed text.
                    mainActivity2.updateState = 5;
                    mainActivity2.statusMessage = (exc.getMessage() == null || exc.getMessage().isEmpty()) ? "Không tải được bản cập nhật." : exc.getMessage();
                    mainActivity2.refreshUi(mainActivity2.gameInstall.state);
                    return;
                }
                return;
            case 8:
                MainActivity mainActivity3 = (MainActivity) this.target;
                CrashReport crashReport = (CrashReport) this.payload;
                if (!mainActivity3.isFinishing() && !mainActivity3.isDestroyed()) {
                    // With no saved report, a plain message dialog replaces the log view.
                    if (crashReport == null) {
                        DialogBuilder emptyLogBuilder = new DialogBuilder(mainActivity3);
                        DialogParams emptyLogParams = (DialogParams) emptyLogBuilder.params;
                        emptyLogParams.titleText = "LOG CRASH";
                        emptyLogParams.messageText = "Chưa có lần văng game nào được ghi lại trên máy này. Khi game văng, log sẽ tự lưu ở đây (chỉ giữ lần mới nhất).";
                        emptyLogParams.negativeText = "ĐÓNG";
                        emptyLogBuilder.create().show();
                        return;
                    }
                    String str = (String) crashReport.text;
                    long j2 = crashReport.timestamp;
                    // A non-positive timestamp leaves the date empty.
                    String format = j2 > 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(j2)) : "";
                    String version = mainActivity3.gameInstall.state.dataVersion == null ? "" : mainActivity3.gameInstall.state.dataVersion;
                    StringBuilder sb = new StringBuilder();
                    sb.append(format);
                    sb.append(" | APK ");
                    String str2 = "?";
                    // If the package lookup throws, the APK version stays "?".
                    try {
                        str2 = mainActivity3.getPackageManager().getPackageInfo(mainActivity3.getPackageName(), 0).versionName;
                    } catch (Exception unused) {
                    }
                    sb.append(str2);
                    String sb2 = sb.toString();
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("Demo Server log crash");
                    if (!(version == null || version.isEmpty())) {
                        sb3.append(" | ");
                        sb3.append(version);
                    }
                    if (!(sb2 == null || sb2.isEmpty())) {
                        sb3.append(" | ");
                        sb3.append(sb2);
                    }
                    sb3.append('\n');
                    ArrayList<String> arrayList = new ArrayList<>();
                    ArrayList<String> arrayList2 = new ArrayList<>();
                    boolean inLogLines = false;
                    // Lines are split on "\n" and "\r" is stripped, so CRLF text parses the same
                    // way.
                    for (String str3 : str.split("\n")) {
                        String replace = str3.replace("\r", "");
                        // After a "last log lines" header, lines indented by two spaces are
                        // collected as log lines, each cut to 110 characters.
                        if (replace.startsWith("last log lines")) {
                            inLogLines = true;
                        } else {
                            if (inLogLines) {
                                if (replace.startsWith("  ")) {
                                    arrayList2.add(ExitInfoRecorder.truncateLine(110, replace.trim()));
                                    continue;
                                }
                                // The first unindented line ends the section. It then falls
                                // through to the checks below instead of being skipped.
                                inLogLines = false;
                            }
                            // Known header lines are kept in order, each cut to 160 characters. A
                            // "description: null" line is dropped.
                            if (replace.startsWith("app: ") || replace.startsWith("device: ") || replace.startsWith("thread: ") || replace.startsWith("signal: ") || replace.startsWith("stage ") || replace.startsWith("ui: ") || replace.startsWith("game: ") || replace.startsWith("player: ") || replace.startsWith("pc: ") || replace.startsWith("lr: ") || replace.startsWith("reason: ") || (replace.startsWith("description: ") && !replace.equals("description: null")) || replace.startsWith("java.") || replace.startsWith("Caused by")) {
                                sb3.append(ExitInfoRecorder.truncateLine(160, replace));
                                sb3.append('\n');
                            } else if (ExitInfoRecorder.FRAME_PATTERN.matcher(replace).matches() && arrayList.size() < 10) {
                                arrayList.add(replace.trim());
                            } else if (replace.startsWith("\tat ") && arrayList.size() < 10) {
                                arrayList.add(replace.trim());
                            }
                        }
                    }
                    StringBuilder sb4 = new StringBuilder(sb3);
                    if (!arrayList.isEmpty()) {
                        sb4.append("frames:\n");
                        for (String str4 : arrayList) {
                            // Each frame costs its length plus 3 (two spaces and a newline).
                            // Frames stop at the first one that would pass 1900 characters.
                            if (sb4.length() + str4.length() + 3 > 1900) {
                                break;
                            }
                            sb4.append("  ");
                            sb4.append(str4);
                            sb4.append('\n');
                        }
                    }
                    // Log lines are taken from the newest backwards. The budget of 1895 leaves
                    // room for the 5-character "log:\n" header within 1900. For example, with 1700
                    // characters used the budget is 195, so three 60-character lines (63 each, 189
                    // in all) fit and a fourth does not.
                    if (!arrayList2.isEmpty() && sb4.length() + 6 < 1900) {
                        // keep as many of the newest log lines as still fit
                        int length = 1895 - sb4.length();
                        int size2 = arrayList2.size();
                        int i2 = 0;
                        while (size2 > 0 && ((String) arrayList2.get(size2 - 1)).length() + i2 + 3 <= length) {
                            i2 += ((String) arrayList2.get(size2 - 1)).length() + 3;
                            size2--;
                        }
                        // The header is written only if at least one line fitted. The chosen lines
                        // are then written oldest first.
                        if (size2 < arrayList2.size()) {
                            sb4.append("log:\n");
                            while (size2 < arrayList2.size()) {
                                sb4.append("  ");
                                sb4.append((String) arrayList2.get(size2));
                                sb4.append('\n');
                                size2++;
                            }
                        }
                    }
                    // Final cap of 1900 characters on the compact text.
                    String sb5 = sb4.length() > 1900 ? sb4.substring(0, 1900) : sb4.toString();
                    // The full text appends the raw report, unchanged, after the compact summary.
                    String fullLog = sb5 + "\n\n----- TOÀN BỘ LOG -----\n" + str;
                    app.launcher.LauncherUtils.appendLog("crashlog", "shown: crash at " + format);
                    LinearLayout createVerticalLayout3 = LauncherUtils.createVerticalLayout(mainActivity3);
                    createVerticalLayout3.setPadding(LauncherUtils.dpToPx(20.0f, mainActivity3), LauncherUtils.dpToPx(16.0f, mainActivity3), LauncherUtils.dpToPx(20.0f, mainActivity3), LauncherUtils.dpToPx(4.0f, mainActivity3));
                    createVerticalLayout3.addView(LauncherUtils.createLetterSpacedLabel(mainActivity3, "LOG CRASH", 17.0f, R.color.gn_ink, R.font.montserrat_black, 0.06f));
                    createVerticalLayout3.addView(LauncherUtils.createLetterSpacedLabel(mainActivity3, "LẦN VĂNG GẦN NHẤT · " + format, 10.5f, R.color.gn_red, R.font.montserrat_bold, 0.1f), LauncherUtils.createLayoutParams(mainActivity3, -1, -2, 0, 6, 0, 0));
                    TextView createSingleLineLabel2 = LauncherUtils.createSingleLineLabel(mainActivity3, fullLog, 9.5f, R.color.gn_ink, R.font.montserrat_medium);
                    createSingleLineLabel2.setTypeface(Typeface.MONOSPACE);
                    createSingleLineLabel2.setSingleLine(false);
                    createSingleLineLabel2.setMaxLines(Integer.MAX_VALUE);
                    createSingleLineLabel2.setEllipsize(null);
                    createSingleLineLabel2.setTextIsSelectable(true);
                    createSingleLineLabel2.setPadding(LauncherUtils.dpToPx(10.0f, mainActivity3), LauncherUtils.dpToPx(8.0f, mainActivity3), LauncherUtils.dpToPx(10.0f, mainActivity3), LauncherUtils.dpToPx(8.0f, mainActivity3));
                    ScrollView scrollView2 = new ScrollView(mainActivity3);
                    scrollView2.setBackground(LauncherUtils.createRoundedDrawable(mainActivity3.getColor(R.color.gn_glass_field), 10, mainActivity3));
                    scrollView2.addView(createSingleLineLabel2);
                    // The scroll area is 42% of screen height on small screens and 50% otherwise.
                    createVerticalLayout3.addView(scrollView2, LauncherUtils.createLayoutParams(mainActivity3, -1, (int) (mainActivity3.getResources().getDisplayMetrics().heightPixels * (LauncherUtils.isSmallScreen(mainActivity3) ? 0.42f : 0.5f)), 0, 10, 0, 0));
                    TextView createLetterSpacedLabel6 = LauncherUtils.createLetterSpacedLabel(mainActivity3, "SAO CHÉP: bản gọn, vừa 1 tin nhắn Discord. CHÉP ĐẦY ĐỦ: toàn bộ log (dài, Discord sẽ gửi thành file). Dán vào ticket gửi admin.", 10.0f, R.color.gn_muted, R.font.montserrat_medium, 0.0f);
                    createLetterSpacedLabel6.setLineSpacing(0.0f, 1.15f);
                    createVerticalLayout3.addView(createLetterSpacedLabel6, LauncherUtils.createLayoutParams(mainActivity3, -1, -2, 0, 8, 0, 0));
                    DialogBuilder crashLogBuilder = new DialogBuilder(mainActivity3);
                    DialogParams crashLogParams = (DialogParams) crashLogBuilder.params;
                    crashLogParams.contentView = createVerticalLayout3;
                    crashLogParams.positiveText = "SAO CHÉP";
                    crashLogParams.positiveListener = null;
                    crashLogParams.neutralText = "CHÉP ĐẦY ĐỦ";
                    crashLogParams.negativeText = "ĐÓNG";
                    android.app.AlertDialog create2 = crashLogBuilder.create();
                    create2.setOnShowListener(new CrashLogShowListener(mainActivity3, create2, sb5, fullLog));
                    create2.show();
                    return;
                }
                return;
            case 10:
                SplashActivity splashActivity = (SplashActivity) this.target;
                File file2 = (File) this.payload;
                if (!splashActivity.isFinishing() && !splashActivity.isDestroyed()) {
                    // apkFile is set before the installer is started. Visibility 8 (GONE)
                    // hides the progress bar.
                    splashActivity.apkFile = file2;
                    splashActivity.titleText.setText("ĐÃ KIỂM TRA APK. ĐANG CÀI ĐẶT...");
                    splashActivity.subtitleText.setText("Bấm CẬP NHẬT trên hộp thoại của Android.");
                    splashActivity.progressBar.setVisibility(8);
                    LauncherUtils.installApk(splashActivity, file2);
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
                String profile = updateManifest.profile;
                try {
                    File externalDir = updateManager.getExternalDir();
                    if (externalDir != null) {
                        // The API base is chosen before the objects URL is asked for. The patcher is
                        // stored first, so a pause during that request stops it at its first check.
                        updateManager.stateStore.verifyApiUrl();
                        DownloadTask patcher = updateManager.patcher = updateManager.createPatcher(externalDir, updateManager.getInstallState(), updateManager.stateStore.prefs.getString("gpu_format", null));
                        String apkName = (String) AnimationHolder.resolveApk(new ApiClient(), profile).value;
                        patcher.apply(updatePendingUpdate, apkName, new BackdropCallback(updateManager, profile));
                        updateManager.patcher = null;
                        updateManager.pendingUpdate = null;
                        // The installed state 3 is reported with no start time and no message.
                        updateManager.installing = true;
                        app.launcher.LauncherUtils.appendLog("UPDATE", "installed version " + updateManifest.version + " (" + updateManifest.resourceVersion + ")");
                        updateManager.updateState(3, 0L, profile, null);
                        return;
                    }
                    // A missing external directory is reported through the IOException branch
                    // below.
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
                } catch (IOException | RuntimeException e2) {
                    updateManager.patcher = null;
                    File externalDir2 = updateManager.getExternalDir();
                    // suppressed is true only when the external directory exists and the install
                    // file is already present.
                    updateManager.suppressed = externalDir2 != null && updateManager.createPatcher(externalDir2, updateManager.getInstallState(), updateManager.stateStore.prefs.getString("gpu_format", null)).installFile.isFile();
                    app.launcher.LauncherUtils.appendLog("FAILED", "UPDATE_DOWNLOAD " + e2);
                    updateManager.classifyError(e2);
                    updateManager.updateState(8, updatePendingUpdate.startMs, profile, UpdateManager.describeError(e2));
                    return;
                }
            // Handles every kind outside 0 to 12.
            default:
                UpdateManager updateManager3 = (UpdateManager) this.target;
                DownloadState downloadState = (DownloadState) this.payload;
                // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners may add or
                // remove themselves during the callback.
                for (app.launcher.ResultListener downloadListener : (CopyOnWriteArrayList<app.launcher.ResultListener>) updateManager3.listeners) {
                    downloadListener.onResult(downloadState);
                }
                return;
        }
    }

    /**
     * kind selects the branch in run(). A target or payload of the wrong type fails there with
     * ClassCastException.
     */
    public SwitchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
