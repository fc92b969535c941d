package app.layout;

import com.dornevio.launcher.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login-screen step with one string, chosen by kind. Kinds 1 and 2 run on the UI thread: they show
 * an error message and make the submit button work again. Kind 3 runs on the executor: it asks for
 * a new code for the pending signup ticket and shows the code step again, or posts kind 4, which
 * shows the error and restores the resend button.
 */
public final class ActivityStringRunnable implements Runnable {
    public final LoginActivity activity;
    public final String value;
    public final int kind;

    public ActivityStringRunnable(LoginActivity activity, String value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                String ticket = value;
                String message;
                try {
                    activity.authClient.verifyApiUrl();
                    ApiClient client = new ApiClient(15000, 30000);
                    JSONObject json = client.request("POST", "/api/auth/register/resend",
                            new JSONObject().put("ticket", ticket), null);
                    // Same fields and defaults as the first code request.
                    String email = json.optString("email", activity.emailInput.getText().toString().trim());
                    activity.runOnUiThread(new ShowVerificationRunnable(activity, json.optString("ticket", ticket),
                            email, json.optInt("resendIn", 60), json.optInt("expiresIn", 600)));
                    return;
                } catch (HttpException e) {
                    message = e.userMessage();
                } catch (Exception e) {
                    message = "Không kết nối được máy chủ Example Play. Kiểm tra mạng và thử lại.";
                }
                activity.runOnUiThread(new ActivityStringRunnable(activity, message, 4));
                return;
            }
            case 4:
                if (!activity.isFinishing()) {
                    activity.errorText.setText(value);
                    activity.updateResendButton();
                }
                return;
            default:
                if (!activity.isFinishing()) {
                    activity.errorText.setText(value);
                    activity.submitButton.setEnabled(true);
                }
                return;
        }
    }
}
