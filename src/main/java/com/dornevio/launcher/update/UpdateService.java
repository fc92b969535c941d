/*
 * Runs as a foreground service that shows the shared UpdateManager download as an ongoing progress
 * notification. onCreate registers the notification channel. onStartCommand goes foreground with a
 * notification built from the current result, subscribes as a listener, then replays that result
 * so the current state takes effect at once. Later results keep the notification current or end
 * the service, and a system timeout cancels the download and stops.
 */
package com.dornevio.launcher.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dornevio.launcher.ui.MainActivity;

import android.content.pm.ServiceInfo;

import app.launcher.ResultListener;
import app.layout.ApiHelper;
import app.layout.DownloadState;
import app.layout.DownloadTask;
import app.layout.LauncherUtils;
import app.layout.UpdateManager;

import vn.dornevio.game.R;

public class UpdateService extends Service implements ResultListener {

    /**
     * startForeground and every later notify call use this id, so progress updates
     * replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFY_ID = 7001;

    /**
     * Epoch millis of the last posted progress update. It starts at 0, so the first status-5
     * result always posts.
     */
    public long lastNotificationTime;
    public NotificationManager notificationManager;

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ApiHelper.createDownloadChannel();
            ApiHelper.hideChannelBadge(ch);
            notificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        DownloadState last = UpdateManager.getInstance(this).state;
        Notification notification = buildProgressNotification(last);
        if (Build.VERSION.SDK_INT >= 29) {
            // startForeground must run promptly after the service is started, so it comes before
            // any listener work.
            startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFY_ID, notification);
        }
        UpdateManager mgr = UpdateManager.getInstance(this);
        mgr.listeners.addIfAbsent(this);
        // Replaying the current result means a terminal status already reached before start makes
        // the default branch stop the service at once.
        onResult(mgr.state);
        return START_NOT_STICKY;
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        // The system calls this when the foreground time limit runs out; setting cancelled lets
        // the download code see that it should stop, and the null check covers an absent state.
        DownloadTask task = UpdateManager.getInstance(this).patcher;
        if (task != null) task.cancelled = true;
        UpdateManager.getInstance(this).removeListener(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        UpdateManager.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onResult(DownloadState state) {
        switch (state.status) {
            case 5:
                // Refresh the progress notification at most once per second
                long now = System.currentTimeMillis();
                // With lastNotificationTime 10000, a result at 10600 is dropped and one at 11000
                // is posted; dropped results are never posted later.
                if (now - lastNotificationTime >= 1000L) {
                    lastNotificationTime = now;
                    notificationManager.notify(NOTIFY_ID, buildProgressNotification(state));
                }
                break;
            // Statuses 2 and 6 keep the service running without touching the notification.
            case 2:
            case 6:
                break;
            default:
                // Any other state ends the foreground service
                UpdateManager.getInstance(this).removeListener(this);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                break;
        }
    }

    public final Notification buildProgressNotification(DownloadState state) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long downloaded = state.downloadedBytes, total = state.totalBytes;
        int percent = LauncherUtils.percentOf(downloaded, total);

        // Channels exist from API 26; older versions build without one.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? ApiHelper.createNotificationBuilder(this, "gtanet_download") : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_gn);
        builder.setContentTitle(state.installed
                ? "GTA Network - đang cập nhật dữ liệu game"
                : "GTA Network - đang tải dữ liệu game");
        builder.setContentText(
                LauncherUtils.formatSize(state.downloadedBytes) + " / " + LauncherUtils.formatSize(total)
                        + "  •  " + LauncherUtils.formatSpeed(state.bytesPerSecond));
        // When the total is unknown (0 or less), the bar is shown as indeterminate.
        boolean indeterminate = total <= 0L;
        builder.setProgress(100, percent, indeterminate);
        builder.setOngoing(true);
        // FLAG_ONLY_ALERT_ONCE keeps the once-per-second updates from alerting again.
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }
}
