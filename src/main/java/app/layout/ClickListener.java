package app.layout;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.dornevio.launcher.ui.SetupActivity;
import com.dornevio.launcher.ui.SplashActivity;

/** SetupActivity's buttons: mode 0 is the primary button, mode 1 the pause button. */
public final class ClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final int mode;

    public ClickListener(SetupActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        UpdateManager manager = activity.dataManager;
        if (mode == 1) {
            manager.pause();
            return;
        }
        DownloadState state = manager.state;
        switch (state.status) {
            case 3:
                activity.openNextScreen();
                return;
            case 4:
                // Without enough space the button reads THỬ LẠI and checks again, even when the
                // space is there by now: only the mobile-data button is the user's yes below.
                if (!activity.hasEnoughSpace(state) || "THỬ LẠI".contentEquals(activity.primaryButton.getText())) {
                    manager.startFullCheck();
                    return;
                }
                ConnectivityManager connectivity =
                        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The user chose to download over mobile data.
                if (connectivity != null && connectivity.isActiveNetworkMetered()) {
                    activity.mobileDataAllowed = true;
                }
                activity.requestNotificationOrStart();
                return;
            case 7:
                activity.requestNotificationOrStart();
                return;
            case 9:
                // The splash screen checks the launcher version and updates it.
                activity.startActivity(new Intent(activity, SplashActivity.class));
                activity.finish();
                return;
            default:
                manager.startFullCheck();
        }
    }
}
