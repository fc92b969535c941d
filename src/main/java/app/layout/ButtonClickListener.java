/*
 * Sends each tap of the splash retry button back into SplashActivity's version check.
 */
package app.layout;

import android.view.View;

import com.dornevio.launcher.ui.SplashActivity;

/** The splash retry button: runs a new version check. */
public final class ButtonClickListener implements View.OnClickListener {
    public final SplashActivity activity;
    public final int mode;

    public ButtonClickListener(SplashActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        // Every tap calls startVersionCheck with false, whatever mode was given.
        activity.startVersionCheck(false);
    }
}
