package app.layout;

import com.dornevio.launcher.ui.LoginActivity;

/**
 * One tick of the resend countdown on the login screen: counts down one second, refreshes the
 * resend button and posts itself again a second later while time is left.
 */
public final class ResendTickTask implements Runnable {
    public final int kind;
    public final LoginActivity activity;

    public ResendTickTask(int kind, LoginActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        LoginActivity activity = this.activity;
        activity.resendCountdown--;
        activity.updateResendButton();
        if (activity.resendCountdown > 0) {
            activity.handler.postDelayed(this, 1000L);
        }
    }
}
