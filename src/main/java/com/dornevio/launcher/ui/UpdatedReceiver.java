/*
 * After the app's own package is replaced, deletes downloaded APK files at or below version code
 * 299. If an update was recorded as started within the last 30 minutes, it relaunches the app. The
 * start time is read from and removed from the gtanet_apk_update preferences. On API 29 and up it
 * also posts a tappable notification that opens the same launch intent.
 */
package com.dornevio.launcher.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.layout.ApiHelper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.dornevio.game.R;

public final class UpdatedReceiver extends BroadcastReceiver {
    /**
     * Matches for example "dornevio-300.apk" and "dornevio-300-ab12.apk.part"; group 1 is the
     * version code.
     */
    public static final Pattern apkFilePattern =
        Pattern.compile("dornevio-(\\d+)(-[0-9a-f]+)?\\.apk(\\.part)?");

    public static void deleteOldApks(Context ctx) {
        File apkDir = ctx.getExternalFilesDir("apk");
        // A null directory, for example with no external storage, or a failed listing both end the
        // cleanup quietly.
        File[] files = apkDir == null ? null : apkDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            Matcher matcher = apkFilePattern.matcher(file.getName());
            if (!matcher.matches()) {
                continue;
            }
            try {
                // Digits too large for an int throw NumberFormatException, and that file is left
                // alone.
                int versionCode = Integer.parseInt(matcher.group(1));
                // 299 is the build's own version code, the same one SplashActivity logs, so only
                // files for this or older builds are removed.
                if (versionCode <= 299) {
                    file.delete();
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        deleteOldApks(ctx);

        SharedPreferences prefs = ctx.getSharedPreferences("gtanet_apk_update", Context.MODE_PRIVATE);
        long startedAt = prefs.getLong("started_at", 0L);
        // The key is removed before the age check, so one update start triggers at most one
        // relaunch.
        prefs.edit().remove("started_at").apply();

        // A missing key reads as 0 and returns. The window is 30 × 60000 = 1,800,000 ms.
        if (startedAt <= 0L || System.currentTimeMillis() - startedAt > 30L * 60_000L) {
            return;
        }

        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent(ctx, SplashActivity.class);
        }
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK replaces
        // any old task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // From API 29 the platform restricts activity starts from the background, so a
        // notification with the same intent is posted as well.
        if (Build.VERSION.SDK_INT >= 29) {
            NotificationManager manager = ctx.getSystemService(NotificationManager.class);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    manager.createNotificationChannel(ApiHelper.createUpdateChannel());
                }
                // Uses request code and notification id 7403, the id SplashActivity cancels when
                // it opens. FLAG_IMMUTABLE is mandatory for PendingIntents from API 31.
                PendingIntent pending = PendingIntent.getActivity(ctx, 7403, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = new Notification.Builder(ctx, "gtanet_app_update");
                builder.setSmallIcon(R.drawable.ic_stat_gn);
                builder.setContentTitle("GTA Network \u0111\u00e3 c\u1eadp nh\u1eadt");
                builder.setContentText("B\u1ea3n 1.2.89 \u0111\u00e3 s\u1eb5n s\u00e0ng. Ch\u1ea1m \u0111\u1ec3 v\u00e0o game.");
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setContentIntent(pending);
                builder.setAutoCancel(true);
                try {
                    manager.notify(null, 7403, builder.build());
                } catch (SecurityException ignored) {
                }
            }
        }
        // A failed start is swallowed so the receiver still returns normally.
        try {
            ctx.startActivity(launchIntent);
        } catch (RuntimeException ignored) {
        }
    }
}
