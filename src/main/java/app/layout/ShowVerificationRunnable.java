package app.layout;

import com.dornevio.launcher.ui.LoginActivity;

/**
 * Shows the code step of a signup on the UI thread, with the ticket, the e-mail the code went to
 * and the resend and expiry times in seconds.
 */
public final class ShowVerificationRunnable implements Runnable {
    public final LoginActivity activity;
    public final String ticket;
    public final String email;
    public final int resendIn;
    public final int expiresIn;

    public ShowVerificationRunnable(LoginActivity activity, String ticket, String email, int resendIn, int expiresIn) {
        this.activity = activity;
        this.ticket = ticket;
        this.email = email;
        this.resendIn = resendIn;
        this.expiresIn = expiresIn;
    }

    @Override
    public final void run() {
        // A result that arrives after the screen started finishing is dropped.
        if (!activity.isFinishing()) {
            activity.showVerificationStep(ticket, email, resendIn, expiresIn);
        }
    }
}
