/*
 * One click listener class serves several `LoginActivity` buttons, with `action` choosing the
 * behaviour. Codes 1 and 2 switch between login and signup. Code 3 submits: it confirms a
 * six-digit code when a ticket is pending, otherwise it validates login or signup input. Code 4
 * resends the code, code 5 returns to the login form, and any other value opens the password-reset
 * page. Work that leaves the screen goes to `activity.executor`, after the keyboard is hidden, the
 * button disabled and a progress message shown.
 */
package app.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dornevio.launcher.ui.LoginActivity;

import java.util.concurrent.Executor;

public final class LoginClickListener implements View.OnClickListener {

    /**
     * Any value outside 0 to 5, including negatives, falls to the default branch.
     */
    public final int action;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                LoginActivity activity = this.activity;
                // Hands off to a `LauncherUtils` helper.
                LauncherUtils.openDiscord(activity);
                break;
            }
            case 1: {
                this.activity.setSignupMode(false);
                break;
            }
            case 2: {
                this.activity.setSignupMode(true);
                break;
            }
            case 3: {
                final LoginActivity activity = this.activity;
                Executor executor = activity.executor;
                // A non-null pending ticket means a verification code is awaited, so submit
                // confirms the code instead of logging in.
                if (activity.pendingTicket != null) {
                    // Every non-digit is stripped first, so "123 456" or "123-456" both become
                    // "123456".
                    final String code = activity.codeInput.getText().toString().replaceAll("\\D", "");
                    // Anything but exactly six digits shows an error and submits nothing.
                    if (code.length() != 6) {
                        activity.errorText.setText("Nhập đủ 6 chữ số trong Gmail.");
                        break;
                    } else {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.codeInput.getWindowToken(), 0);
                        // Disabled before the task is queued, so repeat taps cannot submit the
                        // same request twice meanwhile.
                        activity.submitButton.setEnabled(false);
                        activity.errorText.setText("ĐANG XÁC NHẬN...");
                        // The ticket is captured at click time, so the task sees this value even
                        // if `pendingTicket` changes later.
                        final String ticket = activity.pendingTicket;
                        executor.execute(new BackgroundTask2(activity, ticket, code, 3));
                        break;
                    }
                } else {
                    // Username and email are trimmed, but the password is not, so leading or
                    // trailing spaces count as part of it.
                    String username = activity.usernameInput.getText().toString().trim();
                    String rawPassword = activity.passwordInput.getText().toString();
                    String confirm = activity.confirmPasswordInput.getText().toString();
                    String email = activity.emailInput.getText().toString().trim();
                    // Checked after trimming, so a username of only spaces is rejected.
                    if (username.isEmpty() || rawPassword.isEmpty()) {
                        activity.errorText.setText("Nhập tên tài khoản và mật khẩu.");
                        break;
                    } else {
                        // The confirm and email fields are checked only in signup mode; plain
                        // login ignores them.
                        if (activity.signupMode && !rawPassword.equals(confirm)) {
                            activity.errorText.setText("Hai mật khẩu chưa khớp.");
                            break;
                        } else if (activity.signupMode && !email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
                            activity.errorText.setText("Nhập Gmail để nhận mã xác nhận (vd: tenban@gmail.com).");
                            break;
                        } else {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(activity.passwordInput.getWindowToken(), 0);
                            activity.submitButton.setEnabled(false);
                            activity.errorText.setText(activity.signupMode ? "ĐANG GỬI MÃ..." : "ĐANG ĐĂNG NHẬP...");
                            // The mode is captured so the task keeps the mode in force at the time
                            // of the click.
                            final boolean signupMode = activity.signupMode;
                            executor.execute(new LoginTask(activity, signupMode, username, rawPassword, email));
                            break;
                        }
                    }
                }
            }
            case 4: {
                final LoginActivity activity = this.activity;
                final String ticket = activity.pendingTicket;
                // Without a pending ticket there is nothing to resend, so the click does nothing.
                if (ticket == null) {
                    break;
                } else {
                    activity.resendButton.setEnabled(false);
                    activity.executor.execute(new ActivityStringRunnable(activity, ticket, 3));
                    break;
                }
            }
            case 5: {
                this.activity.showLoginForm();
                break;
            }
            default: {
                LoginActivity activity = this.activity;
                try {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://portal.example/forgot-password"));
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    activity.errorText.setText("Mở https://portal.example/forgot-password trên trình duyệt để lấy lại mật khẩu.");
                }
                break;
            }
        }
    }
}
