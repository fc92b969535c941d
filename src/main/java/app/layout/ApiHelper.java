/*
 * Wraps notification, foreground-service, configuration, canvas and WebView calls that first
 * appeared in Android 8.0 (API level 26), keeping every reference to them in one class. Each
 * builder method returns the builder it was given, so calls can be chained. The two channel
 * factories only build fixed channels; callers still have to register them with a
 * NotificationManager.
 */
package app.layout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.webkit.WebSettings;

/**
 * Thin static wrappers around newer platform APIs.
 */
public abstract class ApiHelper {

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        // The channel id decides which channel's importance and sound rules a notification built
        // here follows.
        return new Notification.Builder(context, channelId);
    }

    public static Notification.Builder disableBadge(Notification.Builder builder) {
        return builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static Notification.Builder clearSettingsText(Notification.Builder builder) {
        return builder.setSettingsText(null);
    }

    public static Notification.Builder clearShortcutId(Notification.Builder builder) {
        return builder.setShortcutId(null);
    }

    public static Notification.Builder clearTimeout(Notification.Builder builder) {
        return builder.setTimeoutAfter(0L);
    }

    public static void setGroupAlertAll(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel createUpdateChannel() {
        // High importance lets this channel's notifications make sound and show as heads-up. The
        // id is fixed, so once the channel is registered its importance can only be changed by the
        // user.
        return new NotificationChannel("gtanet_app_update", "Cập nhật GTA Network",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createDownloadChannel() {
        // Low importance posts notifications without sound or heads-up display.
        return new NotificationChannel("gtanet_download", "Tải dữ liệu game",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
