package app.layout;

import android.widget.Toast;

import com.dornevio.launcher.ui.MainActivity;

/**
 * Outcomes of the main screen's start-up check (BackgroundTask2 case 4) on the UI thread.
 * Code 2: no valid session, open the login screen. Code 7: the server could not be reached.
 */
public final class MainUiTask implements Runnable {
    public final MainActivity activity;
    public final int code;

    public MainUiTask(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (code == 2) {
            MainActivity.openLogin(activity);
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.newsContainer.removeAllViews();
        activity.newsContainer.addView(activity.newsItem("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c tin t\u1ee9c.", null, null, null));
        Toast.makeText(activity, "Kh\u00f4ng k\u1ebft n\u1ed1i \u0111\u01b0\u1ee3c m\u00e1y ch\u1ee7 GTA Network. Ki\u1ec3m tra m\u1ea1ng v\u00e0 th\u1eed l\u1ea1i.",
                Toast.LENGTH_LONG).show();
    }
}
