/*
 * Runs a login or signup request and routes the outcome back to LoginActivity. Login posts the
 * credentials and passes the JSON reply to handleAuthResponse. Signup starts a verification step
 * whose ticket is shown by a runnable posted to the UI thread, and it falls back to direct
 * registration when the server reports mail_unavailable. Any exception inside the try ends as a
 * message posted to the UI thread, including JSON errors and exceptions from handleAuthResponse.
 */
package app.layout;

import com.dornevio.launcher.ui.LoginActivity;

import org.json.JSONObject;

public final class LoginTask implements Runnable {
    public final LoginActivity activity;
    public final boolean       signupMode;
    public final String        username;
    public final String        password;
    public final String        email;

    public LoginTask(LoginActivity activity, boolean signupMode, String username, String password, String email) {
        this.activity = activity;
        this.signupMode = signupMode;
        this.username = username;
        this.password = password;
        this.email = email;
    }

    @Override
    public final void run() {
        String message;
        JSONObject json;
        LoginActivity loginActivity = this.activity;
        // Picks the API base before the request.
        loginActivity.authClient.verifyApiUrl();
        ApiClient client = new ApiClient(15000, 30000);
        boolean signupMode = this.signupMode;
        String username = this.username;
        String password = this.password;
        try {
            if (!signupMode) {
                loginActivity.handleAuthResponse(client.request("POST", "/api/auth/login", ApiClient.credentials(username, password), null));
                return;
            }
            try {
                json = client.startSignup(username, password, this.email);
            } catch (HttpException e) {
                // Any other HTTP error is rethrown so the outer catch can show its user message.
                if (!"mail_unavailable".equals(e.errorCode)) {
                    throw e;
                }
                // mail verification is unavailable: register directly
                loginActivity.handleAuthResponse(client.request("POST", "/api/auth/register", ApiClient.credentials(username, password), null));
                return;
            }
            // The ticket is required: if it is missing, getString throws JSONException, and the
            // outer catch reports the fixed connection message. The other fields fall back to the
            // entered email, 60 and 600.
            String ticket = json.getString("ticket");
            String email = json.optString("email", this.email);
            int resendIn = json.optInt("resendIn", 60);
            int expiresIn = json.optInt("expiresIn", 600);
            loginActivity.runOnUiThread(new ShowVerificationRunnable(loginActivity, ticket, email, resendIn, expiresIn));
        } catch (Exception e) {
            // Only an HttpException carries a server-provided message; every other failure gets
            // the fixed connection-failure text.
            if (e instanceof HttpException) {
                message = ((HttpException) e).userMessage();
            } else {
                message = "Không kết nối được máy chủ Example Play. Kiểm tra mạng và thử lại.";
            }
            loginActivity.runOnUiThread(new ActivityStringRunnable(loginActivity, message, 1));
        }
    }
}
