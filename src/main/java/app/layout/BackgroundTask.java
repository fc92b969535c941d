/*
 * A Runnable whose work is chosen by kind, which each constructor fixes; the three generic
 * argument fields hold that job's inputs, and run casts them back to the types its constructor
 * took. Kind 0 runs only on API 30 and above. It turns recent process exits into report files
 * under the external files directory's crash folder and keeps the newest exit time in shared
 * preferences, then uploads up to five pending reports. Kind 1 touches views, so it must be run on
 * the UI thread. Kind 2 downloads on the calling thread and posts its result back to the UI
 * thread.
 */
package app.layout;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dornevio.launcher.ui.MainActivity;
import com.dornevio.launcher.ui.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs one of three jobs, selected by {@code kind}: collecting and uploading
 * crash reports, showing a loaded bitmap, or downloading an update.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Typed as the common base. run casts it to MainActivity for kinds 0 and 1 and to
     * SplashActivity otherwise, so it must match the constructor that set kind.
     */
    public final BaseActivity owner;
    public final Object firstArg;
    public final Object secondArg;
    /**
     * 0 means crash reports and 1 means bitmap display; any other value, which only the third
     * constructor sets (as 2), takes the download branch.
     */
    public final int kind;
    public final Object thirdArg;


    /**
     * Kind 0, crash reports. Fields are not filled in argument order: the last argument, the
     * token, becomes firstArg.
     */
    public BackgroundTask(MainActivity owner, String version, ApiClient client, String token) {
        this.kind = 0;
        this.owner = owner;

        this.firstArg = token;
        this.secondArg = client;
        this.thirdArg = version;
    }

    /**
     * Kind 1: bitmap may be null, in which case run hides imageView instead of caching anything.
     */
    public BackgroundTask(MainActivity owner, Bitmap bitmap, ImageView imageView, String cacheKey) {
        this.kind = 1;
        this.owner = owner;

        this.firstArg = bitmap;
        this.secondArg = imageView;
        this.thirdArg = cacheKey;
    }

    /**
     * Kind 2: client and release go straight to LauncherUtils.downloadApk, and progress is handed
     * to the download callback.
     */
    public BackgroundTask(SplashActivity owner, ApiClient client, JSONObject release, long[] progress) {
        this.kind = 2;
        this.owner = owner;

        this.firstArg = progress;
        this.secondArg = client;
        this.thirdArg = release;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.owner;
                String version = (String) this.thirdArg;
                ApiClient client = (ApiClient) this.secondArg;
                String token = (String) this.firstArg;

                Context appContext = activity.getApplicationContext();

                // On API 30+ the system keeps the reasons earlier processes
                // exited; write a crash report for each recent exit not seen
                // before that looks like a crash.
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        android.app.ActivityManager activityManager =
                                (android.app.ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                        java.io.File externalFilesDir = appContext.getExternalFilesDir(null);
                        if (activityManager != null && externalFilesDir != null) {
                            SharedPreferences prefs = appContext.getSharedPreferences(
                                    "gtanet_exit_reasons", Context.MODE_PRIVATE);
                            // Zero when nothing was stored yet, so the first run looks at every
                            // exit the system still holds.
                            long lastReportedMs = prefs.getLong("last_exit_ms", 0);
                            long nowMs = System.currentTimeMillis();
                            long newest = lastReportedMs;
                            // Pid 0 and max count 0 ask for all recorded exits of this package,
                            // not only the latest one.
                            List<ApplicationExitInfo> all = activityManager.getHistoricalProcessExitReasons(
                                    appContext.getPackageName(), 0, 0);
                            java.io.File crashDir = new java.io.File(externalFilesDir, "crash");
                            boolean dirFailed = false;
                            for (ApplicationExitInfo info : all) {
                                long ts = info.getTimestamp();
                                // Exits at or before the stored mark were handled by an earlier
                                // run.
                                if (ts <= lastReportedMs) {
                                    continue;
                                }
                                // The mark advances before the age check, so old exits are also
                                // marked seen and skipped next time.
                                newest = Math.max(newest, ts);
                                // 3 days is 259,200,000 ms; an exit older than that relative to
                                // now is skipped without a report.
                                if (nowMs - ts > 3L * 24 * 60 * 60 * 1000) {
                                    continue;
                                }
                                // Only native crashes have their trace read; a non-null trace
                                // means the report is written without the classification below.
                                String trace = info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                                        ? LauncherUtils.readExitTrace(info) : null;
                                if (trace == null) {
                                    boolean crashLike;
                                    switch (info.getReason()) {
                                        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                                        case ApplicationExitInfo.REASON_CRASH:
                                        case ApplicationExitInfo.REASON_ANR:
                                        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                                            crashLike = true;
                                            break;
                                        case ApplicationExitInfo.REASON_SIGNALED:
                                        case ApplicationExitInfo.REASON_LOW_MEMORY:
                                        case ApplicationExitInfo.REASON_OTHER:
                                            // only when the process was perceptible or more important
                                            crashLike = info.getImportance() <= 230;
                                            break;
                                        case ApplicationExitInfo.REASON_CRASH_NATIVE:
                                            // only when the game wrote no report of its own
                                            crashLike = LauncherUtils.findCrashFile(
                                                    crashDir, info.getTimestamp()) == null;
                                            break;
                                        default:
                                            crashLike = false;
                                            break;
                                    }
                                    if (!crashLike) {
                                        continue;
                                    }
                                }
                                // The folder is created only once an exit qualifies, so runs with
                                // nothing to report leave the disk untouched.
                                if (!crashDir.isDirectory() && !crashDir.mkdirs()) {
                                    // keep last_exit_ms so these exits are tried again
                                    dirFailed = true;
                                    break;
                                }
                                String report = LauncherUtils.buildExitReport(info, version);
                                if (trace != null) {
                                    // note whether the game wrote its own report for this crash
                                    java.io.File gameLog = LauncherUtils.findCrashFile(crashDir, ts);
                                    report += gameLog != null ? ("game report: " + gameLog.getName()
                                            + " (same crash)\n") : "game report: none\n";
                                    report += trace;
                                }
                                // The name comes from the exit timestamp, e.g. crash-1234.txt for
                                // ts 1234, so one exit always maps to one file name.
                                LauncherUtils.writeFileIfAbsent(new java.io.File(crashDir, "crash-" + ts + ".txt"), report);
                            }
                            // If an exception escapes the loop, this save is skipped too, so those
                            // exits are looked at again next run. apply() stores the mark
                            // asynchronously.
                            if (!dirFailed && newest != lastReportedMs) {
                                prefs.edit().putLong("last_exit_ms", newest).apply();
                            }
                        }
                    } catch (RuntimeException | IOException e) {
                        // A failure here only ends the scan; recording and uploading below still
                        // run.
                        Log.w("GTANetCrash", "exit reasons: " + e);
                    }
                }
                // Runs on every API level, after the scan, whatever the scan found.
                ExitInfoRecorder.recordExits(activity.getApplicationContext());

                // Upload pending crash reports.
                java.io.File externalFilesDir = activity.getApplicationContext()
                        .getExternalFilesDir(null);
                // listFiles returns null when the folder is missing or cannot be read; like an
                // empty result, that ends this job.
                File[] reports = externalFilesDir == null ? null
                        : new File(externalFilesDir, "crash").listFiles(new CrashFileFilter(1));
                if (reports == null || reports.length == 0) {
                    break;
                }
                // Sorting fixes the order, so the five-file cap takes the first files in
                // ByteArrayComparator order.
                Arrays.sort(reports, new ByteArrayComparator(0));
                int uploaded = 0;
                for (File report : reports) {
                    // Only successful uploads count toward the cap; rejected files are deleted
                    // without counting.
                    if (uploaded >= 5) {
                        break; // the remaining files are kept for a later upload
                    }
                    try {
                        client.uploadCrash(token, report.getName(), version,
                                LauncherUtils.readFileText(report));
                        // The file is deleted only after the upload returns normally. A failed
                        // delete just logs, and the file stays in the folder.
                        if (!report.delete()) {
                            android.util.Log.w("GTANetCrash", "could not delete " + report);
                        }
                        uploaded++;
                    } catch (app.layout.HttpException e) {
                        // Status 0, 404, 429 and 500 or more are treated as passing failures: the
                        // loop stops, and this file and all later ones stay. Any other code, such
                        // as 400, drops the file and the loop goes on.
                        if (e.statusCode == 0 || e.statusCode == 404 || e.statusCode == 429
                                || e.statusCode >= 500) {
                            break;  // keep the file for a later try
                        }
                        if (!report.delete()) {
                            android.util.Log.w("GTANetCrash", "could not delete rejected " + report);
                        }
                    } catch (java.io.IOException e) {
                        // Other I/O failures also stop the loop, keeping every file not yet sent.
                        android.util.Log.w("GTANetCrash", "crash report upload failed: " + e.getMessage());
                        break;
                    }
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.owner;
                Bitmap bitmap = (Bitmap) this.firstArg;
                ImageView imageView = (ImageView) this.secondArg;
                String cacheKey = (String) this.thirdArg;

                // View work is skipped once the activity is finishing or destroyed; the bitmap is
                // then neither cached nor shown.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (bitmap == null) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        // Cached under cacheKey before display, so later lookups with the same key
                        // can reuse it.
                        activity.bitmapCache.put(cacheKey, bitmap);
                        imageView.setImageBitmap(bitmap);
                    }
                }
                break;
            }
            default: {
                // Download the update on this thread, then pass the file
                // back on the UI thread.
                SplashActivity activity = (SplashActivity) this.owner;
                ApiClient client = (ApiClient) this.secondArg;
                org.json.JSONObject release = (org.json.JSONObject) this.thirdArg;
                long[] progress = (long[]) this.firstArg;

                try {
                    // BackdropCallback is built from the activity and the progress array and
                    // handed to the download.
                    java.io.File apk = LauncherUtils.downloadApk(activity, client, release,
                            new BackdropCallback(activity, progress));
                    // Success and failure each post a different runnable back to the UI thread.
                    // Any exception from the download, including runtime ones, takes the failure
                    // path.
                    activity.runOnUiThread(new SwitchRunnable(activity, 10, apk));
                } catch (Exception e) {
                    app.launcher.LauncherUtils.appendLog("FAILED", "update download: " + e);
                    activity.runOnUiThread(new DelayedTask(14, activity));
                }
                break;
            }
        }
    }
}
