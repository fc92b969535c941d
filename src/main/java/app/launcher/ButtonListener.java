/*
 * Click handler for the main screen's buttons; code picks the button: 0 website, 1 Discord,
 * 2 gear, 3 logout, 4 graphics card, 5 pause / play the current data, 6 the progress card's
 * action button.
 */
package app.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.dornevio.launcher.ui.MainActivity;

public final class ButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int code;

    public ButtonListener(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (code) {
            case 0:
                // The website is the UI origin the launcher config names (saved as ui_base_url).
                openUrl(activity.launcherSettings.prefs.getString("ui_base_url", null));
                return;
            case 1:
                app.layout.LauncherUtils.openDiscord(activity);
                return;
            case 2:
            case 4:
                activity.openSettingsDialog(null);
                return;
            case 3:
                LauncherUtils.appendLog("AUTH", "logout");
                new LauncherPrefs(activity).clearToken();
                MainActivity.openLogin(activity);
                return;
            case 5:
                // The same button pauses a running download and otherwise plays the data already
                // installed.
                if (activity.gameInstall.state.status == 5) {
                    activity.gameInstall.pause();
                } else {
                    activity.startIntegrityCheck();
                }
                return;
            default:
                onAction();
        }
    }

    /**
     * The action button follows the APK panel while it is shown, else the game-data status.
     */
    public final void onAction() {
        MainActivity activity = this.activity;
        if (activity.updateState != 1) {
            // 2 offers the update and 5 retries it; 3 and 4 keep the button disabled.
            if (activity.updateState == 2 || activity.updateState == 5) {
                activity.requestUpdate();
            }
            return;
        }
        switch (activity.gameInstall.state.status) {
            case 1:
            case 8:
                activity.gameInstall.startFullCheck();
                return;
            case 3:
                // onResult starts the integrity check as soon as the data is ready.
                activity.integrityPending = true;
                activity.integrityAlerted = false;
                activity.onResult(activity.gameInstall.state);
                return;
            case 4:
                activity.requestNotificationPermission();
                return;
            case 7:
                activity.gameInstall.startPendingUpdate();
                return;
            case 9:
                activity.requestUpdate();
                return;
            default:
        }
    }

    public final void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(activity, "Ch\u01b0a c\u00f3 \u0111\u1ecba ch\u1ec9 trang web.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
        }
    }
}
