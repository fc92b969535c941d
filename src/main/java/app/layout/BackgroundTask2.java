/*
 * Runs one of several launcher jobs picked by taskId, with three untyped arguments whose types
 * depend on that id and are cast in each branch. The blocking jobs are backdrop decoding, signup
 * code verification, session check and config load, APK download, news image fetch and foreign
 * file cleanup. They do their work on the current thread and then hand results to the UI thread
 * through runOnUiThread or a Handler. Cases 7 and the default branch touch views directly. Case 8
 * chains into the default branch by posting a new instance with id 9 that carries its removed and
 * failed lists. The backdrop bitmap and its loading flag live in LauncherUtils and are read and
 * written only under backdropLock.
 */
package app.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevio.launcher.ui.LoginActivity;
import com.dornevio.launcher.ui.MainActivity;
import com.meldarex.mobile.game.ui.GameUiOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import vn.dornevio.game.R;

public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the branch in run; ids 1 to 8 have their own case, and any other id, such as the 9
     * posted by case 8, falls to the default branch.
     */
    public final int taskId;
    /**
     * The meaning of first, second and third is fixed per taskId; a caller passing the wrong types
     * gets a ClassCastException when run casts them.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask2(Object first, Object second, Object third, int taskId) {
        this.taskId = taskId;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // the task id selects which job the three elements belong to
        switch (this.taskId) {
            // Forwards the WebView and string to the overlay without switching threads, so
            // retryReadyPage runs on whatever thread runs this task.
            case 1:
                ((GameUiOverlay) this.first).retryReadyPage((WebView) this.second, (String) this.third);
                return;
            case 2: {
                // Case 2 takes a Context for resources, the Handler that receives the result and
                // the callback that SwitchRunnable kind 1 delivers the bitmap to.
                Context context = (Context) this.first;
                Handler handler = (Handler) this.second;
                BackdropCallback callback = (BackdropCallback) this.third;
                Bitmap bitmap = null;
                Bitmap backdrop;
                // The first locked read takes any cached bitmap and raises the loading flag when
                // none exists; the flag does not stop this thread from decoding.
                synchronized (LauncherUtils.backdropLock) {
                    backdrop = LauncherUtils.cachedBackdrop;
                    if (backdrop == null && !LauncherUtils.backdropLoading) {
                        LauncherUtils.backdropLoading = true;
                    }
                }
                if (backdrop == null) {
                    // decode the backdrop once and share it through the cache
                    try {
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inScaled = false;
                        // Decodes at full size when the longer screen side is over 1200 pixels,
                        // otherwise at half width and height; a 1080x2400 screen gets 1, a 480x800
                        // screen gets 2.
                        options.inSampleSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) > 1200 ? 1 : 2;
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gn_backdrop, options);
                    } catch (Throwable ignored) {
                    }
                    // Another thread may have cached a bitmap while this one decoded, so the
                    // cached one wins and every caller shares one instance. The flag is cleared
                    // either way. If decoding threw, even an Error, since the catch takes
                    // Throwable, null is stored and posted.
                    synchronized (LauncherUtils.backdropLock) {
                        backdrop = LauncherUtils.cachedBackdrop;
                        if (backdrop == null) {
                            LauncherUtils.cachedBackdrop = bitmap;
                            backdrop = bitmap;
                        }
                        LauncherUtils.backdropLoading = false;
                    }
                }
                // The result is always posted through the Handler, and it can be null when
                // decoding failed.
                handler.post(new SwitchRunnable(callback, 1, backdrop));
                return;
            }
            case 3: {
                // Case 3 checks the ticket and code of a pending signup against the server.
                LoginActivity loginActivity = (LoginActivity) this.first;
                String ticket = (String) this.second;
                String code = (String) this.third;
                try {
                    loginActivity.authClient.verifyApiUrl();
                    ApiClient client = new ApiClient(15000, 30000);
                    JSONObject response;
                    try {
                        response = client.request("POST", "/api/auth/register/verify",
                                new JSONObject().put("ticket", ticket).put("code", code), null);
                    } catch (JSONException e) {
                        // Wrapping the JSONException sends it to the outer catch, where, not being
                        // an HttpException, it gets the fixed connection message.
                        throw new IllegalStateException(e);
                    }
                    // On success the response is handled on this background thread; only the error
                    // message goes through runOnUiThread.
                    loginActivity.handleAuthResponse(response);
                } catch (Exception e) {
                    boolean isApiError = e instanceof HttpException;
                    // An expired code also clears the pending signup through authClient, so the
                    // user has to start the signup again.
                    if (isApiError && "code_expired".equals(((HttpException) e).errorCode)) {
                        loginActivity.authClient.clearSignup();
                    }
                    // API errors show the message derived from the server reply; any other
                    // exception shows the fixed network message.
                    String message = isApiError ? ((HttpException) e).userMessage()
                            : "Không kết nối được máy chủ Example Play. Kiểm tra mạng và thử lại.";
                    // Kind 2 of ActivityStringRunnable receives the message on the UI thread.
                    loginActivity.runOnUiThread(new ActivityStringRunnable(loginActivity, message, 2));
                }
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.first;
                // Case 4 takes the stored token and an optional cached config JSON string, which
                // is null when the config must be fetched.
                String token = (String) this.second;
                String configJson = (String) this.third;
                // This call sits outside the try, so an exception it throws leaves run instead of
                // reaching a UI task.
                mainActivity.launcherSettings.verifyApiUrl();
                ApiClient client = new ApiClient();
                try {
                    // A null or empty token skips every request and takes the signed-out path,
                    // kind 2.
                    if (token == null || token.isEmpty()) {
                        mainActivity.runOnUiThread(new MainUiTask(mainActivity, 2));
                        return;
                    }
                    // The reply is discarded: only whether the token is accepted matters, and a
                    // rejection arrives as an HttpException.
                    client.request("GET", "/api/auth/me", null, token);
                    // Stays "?" when the package info lookup fails.
                    String version = "?";
                    try {
                        version = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {
                    }
                    // The update check runs on updateExecutor in parallel with the config load
                    // below and gets the version, client and token.
                    mainActivity.updateExecutor.execute(new BackgroundTask(mainActivity, version, client, token));
                    // A cached config string is parsed locally without a second request;
                    // unparseable JSON falls to the generic catch and kind 7.
                    JSONObject config = configJson == null
                            ? client.request("GET", "/api/launcher/config?platform=android", null, null)
                            : new JSONObject(configJson);
                    mainActivity.runOnUiThread(new MainResultTask(mainActivity, config, 0));
                } catch (HttpException e) {
                    // A 401 clears the stored token and takes the same path as a missing token.
                    // Other API errors go to SwitchRunnable 4; no answer (status 0) and anything else go
                    // to MainUiTask 7.
                    if (e.statusCode == 401) {
                        mainActivity.launcherSettings.clearToken();
                        mainActivity.runOnUiThread(new MainUiTask(mainActivity, 2));
                    } else if (e.statusCode == 0) {
                        mainActivity.runOnUiThread(new MainUiTask(mainActivity, 7));
                    } else {
                        mainActivity.runOnUiThread(new SwitchRunnable(mainActivity, 4, e));
                    }
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new MainUiTask(mainActivity, 7));
                }
                return;
            }
            case 5: {
                // Case 5 downloads the release described by the JSON object using the given
                // client.
                MainActivity mainActivity = (MainActivity) this.first;
                ApiClient client = (ApiClient) this.second;
                JSONObject release = (JSONObject) this.third;
                try {
                    // The outcome is always posted to the UI thread: the file on success, or the
                    // exception after logging.
                    // The download fills progress {done, total}; UpdateProgressListener shows it.
                    long[] progress = {0L, release.optLong("size", 0L)};
                    mainActivity.runOnUiThread(new UpdateProgressListener(mainActivity, progress));
                    // The same progress array goes to the download callback, so the listener
                    // posted above and the download share one {done, total} pair.
                    File apk = LauncherUtils.downloadApk(mainActivity, client, release, new BackdropCallback(mainActivity, progress));
                    mainActivity.runOnUiThread(new SwitchRunnable(mainActivity, 6, apk));
                } catch (Exception e) {
                    // The failure is logged under APK_UPDATE before kind 7 reports it.
                    app.launcher.LauncherUtils.appendLog("APK_UPDATE", "download failed: " + e);
                    mainActivity.runOnUiThread(new SwitchRunnable(mainActivity, 7, e));
                }
                return;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity) this.first;
                // Case 6 loads a news image from url into the given ImageView.
                String url = (String) this.second;
                ImageView imageView = (ImageView) this.third;
                Bitmap bitmap = null;
                try {
                    // decodeByteArray returns null for bytes it cannot decode; a fetch exception
                    // is logged with the url, and bitmap also stays null.
                    byte[] bytes = new ApiClient().fetchBytes(url);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception e) {
                    app.launcher.LauncherUtils.appendLog("NEWS_IMAGE", url + ": " + e.getMessage());
                }
                // The UI task gets the url as well as a bitmap that may be null.
                mainActivity.runOnUiThread(new BackgroundTask(mainActivity, bitmap, imageView, url));
                return;
            }
            case 7: {
                // The initial text is the medium tier message, which a "medium" tier keeps because
                // its case changes nothing.
                String msg = "Cân bằng: 900p, texture màu đầy đủ, lọc 4x, bóng, phản chiếu xe, nhìn xa hơn.";
                RadioGroup group = (RadioGroup) this.first;
                TextView text = (TextView) this.second;
                // Case 7 takes the preset RadioGroup, the TextView for the description and a
                // device info string.
                String devInfo = (String) this.third;
                // With nothing checked the id is -1, findViewById returns null, and the preset
                // falls back to "auto"; each button's tag must be a String.
                RadioButton selectedButton = group.findViewById(group.getCheckedRadioButtonId());
                String preset = selectedButton == null ? "auto" : (String) selectedButton.getTag();
                // Auto shows a prefix, the display name derived from the device info and the tier
                // text; for a device normalized to "low" the text is the prefix, the name, ". "
                // and the 540p message.
                if ("auto".equals(preset)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Theo cấu hình máy: ");
                    builder.append(app.launcher.LauncherUtils.qualityDisplayName(devInfo));
                    builder.append(". ");
                    String tier = app.launcher.LauncherUtils.normalizeQuality(devInfo);
                    int tierIndex = -1;
                    // The hash code narrows the tier to one candidate and equals confirms it; any
                    // other string leaves the index at -1.
                    switch (tier.hashCode()) {
                        case -1078030475:
                            if (tier.equals("medium")) {
                                tierIndex = 0;
                                break;
                            }
                            break;
                        case 107348:
                            if (tier.equals("low")) {
                                tierIndex = 1;
                                break;
                            }
                            break;
                        case 3202466:
                            if (tier.equals("high")) {
                                tierIndex = 2;
                                break;
                            }
                            break;
                        case 111384492:
                            if (tier.equals("ultra")) {
                                tierIndex = 3;
                                break;
                            }
                            break;
                    }
                    switch (tierIndex) {
                        case 0:
                            break;
                        case 1:
                            msg = "Ưu tiên FPS và RAM: 540p, hiệu ứng tối giản, không bóng, tầm nhìn chuẩn GTA.";
                            break;
                        case 2:
                            msg = "Ưu tiên hình ảnh: 1080p, texture màu đầy đủ, lọc 8x, hiệu ứng cao, nhìn xa như PC.";
                            break;
                        case 3:
                            msg = "Máy mạnh: độ phân giải gốc, texture 32-bit, lọc 16x, hiệu ứng tối đa, nhìn xa nhất.";
                            break;
                        default:
                            // An unknown tier gets no description, so auto then shows only the
                            // prefix and the display name.
                            msg = "";
                            break;
                    }
                    builder.append(msg);
                    msg = builder.toString();
                } else {
                    // An explicit preset shows only its tier text, with no prefix or display name.
                    String tier = app.launcher.LauncherUtils.normalizeQuality(preset);
                    int tierIndex = -1;
                    switch (tier.hashCode()) {
                        case -1078030475:
                            if (tier.equals("medium")) {
                                tierIndex = 0;
                                break;
                            }
                            break;
                        case 107348:
                            if (tier.equals("low")) {
                                tierIndex = 1;
                                break;
                            }
                            break;
                        case 3202466:
                            if (tier.equals("high")) {
                                tierIndex = 2;
                                break;
                            }
                            break;
                        case 111384492:
                            if (tier.equals("ultra")) {
                                tierIndex = 3;
                                break;
                            }
                            break;
                    }
                    switch (tierIndex) {
                        case 0:
                            break;
                        case 1:
                            msg = "Ưu tiên FPS và RAM: 540p, hiệu ứng tối giản, không bóng, tầm nhìn chuẩn GTA.";
                            break;
                        case 2:
                            msg = "Ưu tiên hình ảnh: 1080p, texture màu đầy đủ, lọc 8x, hiệu ứng cao, nhìn xa như PC.";
                            break;
                        case 3:
                            msg = "Máy mạnh: độ phân giải gốc, texture 32-bit, lọc 16x, hiệu ứng tối đa, nhìn xa nhất.";
                            break;
                        default:
                            msg = "";
                            break;
                    }
                }
                // Sets the view directly, so this id has to be run on the UI thread.
                text.setText(msg);
                return;
            }
            case 8: {
                MainActivity mainActivity = (MainActivity) this.first;
                AnimationHolder scan = (AnimationHolder) this.second;
                android.app.Dialog dialog = (android.app.Dialog) this.third;
                File installDir = mainActivity.gameInstall.getExternalDir();
                // Case 8 takes scan.first as FileEntry records to delete and scan.second as stale
                // path strings, resolving both inside the external install dir.
                List foreignFiles = (List) scan.first;
                List stale = (List) scan.second;
                ArrayList removed = new ArrayList<>();
                ArrayList failed = new ArrayList<>();
                for (FileEntry fileEntry : (List<FileEntry>) foreignFiles) {
                    String path = fileEntry.path;
                    // A path that resolveSafe rejects with null counts as failed and is never
                    // touched.
                    File resolved = GameFiles.resolveSafe(installDir, path);
                    // A path that resolves to a directory is deleted only when its entry is
                    // flagged as a directory; otherwise it is recorded as failed.
                    if (resolved != null && (!resolved.isDirectory() || fileEntry.isDirectory)) {
                        // If the first delete fails but the file is already gone, it counts as
                        // removed. If it still exists, the code makes it writable and deletes
                        // again, and a failure of either step records the path as failed.
                        if (!resolved.delete() && resolved.exists() && (!resolved.setWritable(true) || !resolved.delete())) {
                            failed.add(path);
                            continue;
                        }
                        removed.add(path);
                        continue;
                    }
                    failed.add(path);
                }
                // Stale paths are deleted without checking the result and are counted in neither
                // list.
                for (String stalePath : (List<String>) stale) {
                    File stray = GameFiles.resolveSafe(installDir, stalePath);
                    if (stray != null) {
                        stray.delete();
                    }
                }
                // The result holder carries removed as first and failed as second, which is where
                // the default branch reads them.
                AnimationHolder result = new AnimationHolder(removed, 13, failed);
                app.launcher.LauncherUtils.appendLog("INTEGRITY", "removed " + removed.size() + ", failed " + failed.size() + (failed.isEmpty() ? "" : ": " + failed));
                // Id 9 reaches the default branch on the UI thread with the dialog and the result.
                mainActivity.runOnUiThread(new BackgroundTask2(mainActivity, dialog, result, 9));
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.first;
                // The default branch takes the progress dialog and the result holder built in case
                // 8.
                android.app.Dialog dialog = (android.app.Dialog) this.second;
                AnimationHolder result = (AnimationHolder) this.third;
                // Checks isShowing first, so a dialog the user already closed is not dismissed
                // again.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ArrayList failed = (ArrayList) result.second;
                if (!failed.isEmpty()) {
                    // Reports the failure count and the first failed path, with an ellipsis when
                    // more paths failed, and shows the text both in statusText and in a long
                    // toast.
                    String message = LauncherUtils.concat(new StringBuilder("Không xóa được ").append(failed.size())
                            .append(" file (").append((String) failed.get(0)).toString(), failed.size() > 1 ? ", …" : "",
                            "). Hãy thử lại.");
                    LauncherUtils.setTextIfChanged(mainActivity.statusText, message);
                    Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity,
                            "Đã xóa " + ((ArrayList) result.first).size() + " file lạ. Đang vào game...", Toast.LENGTH_SHORT).show();
                    // Only when no deletion failed does the integrity check start again.
                    mainActivity.startIntegrityCheck();
                }
                return;
            }
        }
    }
}
