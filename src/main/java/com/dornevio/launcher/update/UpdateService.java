/*
 * Runs as a foreground service that shows the shared GameInstall download as an ongoing progress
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

import app.launcher.NotificationBuilder;
import app.launcher.TextViewHelper;
import app.launcher.ResultListener;
import app.launcher.Result;
import app.launcher.GameInstall;
import app.launcher.DownloadState;
import app.launcher.NotificationChannelHelper;
import app.launcher.ForegroundHelper;

import vn.dornevio.game.R;

public class UpdateService extends Service implements ResultListener {

    /**
     * Below API 29, startForeground and every later notify call use this id, so progress updates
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
            NotificationChannel ch = NotificationChannelHelper.createDownloadChannel();
            NotificationChannelHelper.configureChannel(ch);
            notificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Result last = GameInstall.getInstance(this).currentResult;
        Notification n = buildProgressNotification(last);
        if (Build.VERSION.SDK_INT >= 29) {
            // startForeground must run promptly after the service is started, so it comes before
            // any listener work.
            ForegroundHelper.startForeground(this, n);
        } else {
            startForeground(NOTIFY_ID, n);
        }
        GameInstall mgr = GameInstall.getInstance(this);
        mgr.listeners.add(this);
        // Replaying the current result means a terminal status already reached before start makes
        // the default branch stop the service at once.
        onResult(mgr.currentResult);
        return START_NOT_STICKY;
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        // The system calls this when the foreground time limit runs out; setting cancelled lets
        // the download code see that it should stop, and the null check covers an absent state.
        DownloadState s = GameInstall.getInstance(this).downloadState;
        if (s != null) s.cancelled = true;
        GameInstall.getInstance(this).removeListener(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        GameInstall.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onResult(Result r) {
        switch (r.status) {
            case 5:
                // Refresh the progress notification at most once per second
                long now = System.currentTimeMillis();
                // With lastNotificationTime 10000, a result at 10600 is dropped and one at 11000
                // is posted; dropped results are never posted later.
                if (now - lastNotificationTime >= 1000L) {
                    lastNotificationTime = now;
                    notificationManager.notify(NOTIFY_ID, buildProgressNotification(r));
                }
                break;
            // Statuses 2 and 6 keep the service running without touching the notification.
            case 2:
            case 6:
                break;
            default:
                // Any other state ends the foreground service
                GameInstall.getInstance(this).removeListener(this);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                break;
        }
    }

    public final Notification buildProgressNotification(Result r) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long dl = r.downloadedBytes, total = r.totalBytes;
        int percent = TextViewHelper.percent(dl, total);

        NotificationBuilder builder = new NotificationBuilder(this, "gtanet_download");
        builder.notification.icon = R.drawable.ic_stat_gn;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(r.isUpdate
                ? "GTA Network - đang cập nhật dữ liệu game"
                : "GTA Network - đang tải dữ liệu game");
        builder.contentText = NotificationBuilder.limitCharSequenceLength(
                TextViewHelper.formatBytes(r.downloadedBytes) + " / " + TextViewHelper.formatBytes(total)
                        + "  •  " + TextViewHelper.formatSpeed(r.speed));
        // When the total is unknown (0 or less), the bar is shown as indeterminate.
        boolean indeterminate = total <= 0L;
        builder.progressMax = 100;
        builder.progress = percent;
        builder.progressIndeterminate = indeterminate;
        builder.addFlag(Notification.FLAG_ONGOING_EVENT);
        // FLAG_ONLY_ALERT_ONCE keeps the once-per-second updates from alerting again.
        builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        builder.contentIntent = pi;
        return builder.build();
    }
}
