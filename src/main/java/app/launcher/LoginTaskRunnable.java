/*
 * Carries out one login-screen step for a LoginActivity, chosen by action. Action 0 does the
 * network work and posts the result to the UI thread, either as a SwitchRunnable (kind 2) carrying
 * the status JSON or as a new action 1 on failure. Action 1 shows the error, and any other action
 * opens MainActivity.
 */
package app.launcher;

import android.content.Intent;

import com.dornevio.launcher.ui.LoginActivity;
import com.dornevio.launcher.ui.MainActivity;

import app.layout.ApiClient;
import app.layout.SwitchRunnable;

import org.json.JSONObject;

public final class LoginTaskRunnable implements Runnable {

    public final int action;
    public final LoginActivity activity;

    public LoginTaskRunnable(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        int action = this.action;
        LoginActivity activity = this.activity;
        switch (action) {
            case 0: {
                try {
                    // Any exception from session setup or from the status request, not only a
                    // network error, leads to the error path.
                    activity.authClient.verifyApiUrl();
                    JSONObject status = new ApiClient().request("GET", "/api/server/status", null, null);
                    activity.runOnUiThread(new SwitchRunnable(activity, 2, status));
                } catch (Exception e) {
                    activity.runOnUiThread(new LoginTaskRunnable(activity, 1));
                }
                return;
            }
            case 1: {
                // Skipped when the activity is already finishing.
                if (!activity.isFinishing()) {
                    activity.connectionStatus.setStatus(-1, "Không kết nối được máy chủ");
                }
                return;
            }
            default: {
                Intent intent = new Intent(activity, MainActivity.class);
                // The fade pair must follow startActivity to apply to this transition, and finish
                // removes the login screen from the back stack.
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                activity.finish();
                return;
            }
        }
    }
}
