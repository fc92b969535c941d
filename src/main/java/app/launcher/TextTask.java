/*
 * Shows a message from a worker task on the UI thread. Code 0 is an error: it ends the verify
 * timer, gives both buttons back and shows the message. Code 1 shows the vehicle sync summary.
 */
package app.launcher;

import android.widget.Toast;

import com.dornevio.launcher.ui.MainActivity;

public final class TextTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int code;

    public TextTask(MainActivity activity, String message, int code) {
        this.activity = activity;
        this.message = message;
        this.code = code;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed() || !activity.uiBuilt) return;
        if (code == 0) {
            activity.cancelVerifyTimer();
            activity.refreshUi(activity.gameInstall.state);
            activity.pauseButton.setEnabled(true);
            app.layout.LauncherUtils.setTextIfChanged(activity.detailText, message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else {
            activity.verifyStatusText = message;
            app.layout.LauncherUtils.setTextIfChanged(activity.detailText, message);
        }
    }
}
