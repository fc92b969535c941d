package app.layout;

import com.dornevio.launcher.ui.LoginActivity;

import org.json.JSONObject;

public final class LoginTask implements Runnable {
    public final LoginActivity activity;
    public final boolean       isVerify;
    public final String        email;
    public final String        password;
    public final String        ticket;

    public LoginTask(LoginActivity activity, boolean isVerify, String email, String password, String ticket) {
        this.activity = activity;
        this.isVerify = isVerify;
        this.email = email;
        this.password = password;
        this.ticket = ticket;
    }

    @Override
    public final void run() {
        String message;
        JSONObject json;
        LoginActivity loginActivity = this.activity;
        // Picks the API base before the request.
        loginActivity.authClient.verifyApiUrl();
        ApiClient client = new ApiClient(15000, 30000);
        boolean isVerify = this.isVerify;
        String email = this.email;
        String password = this.password;
        try {
            if (!isVerify) {
                // A plain login goes straight to handleAuthResponse, with no verification step.
                loginActivity.handleAuthResponse(client.request("POST", "/api/auth/login", ApiClient.credentials(email, password), null));
                return;
            }
            try {
                json = client.verifyCode(email, password, this.ticket);
            } catch (HttpException e) {
                // Only the code "mail_unavailable" falls back to registering. Any other
                // HttpException reaches the outer catch and is shown.
                if (!"mail_unavailable".equals(e.errorCode)) {
                    throw e;
                }
                // mail verification is unavailable: register directly
                loginActivity.handleAuthResponse(client.request("POST", "/api/auth/register", ApiClient.credentials(email, password), null));
                return;
            }
            String ticket = json.getString("ticket");
            String optString = json.optString("email", this.ticket);
            // Defaults of 60 and 600 apply when the server omits these fields.
            int optInt = json.optInt("resendIn", 60);
            int optInt2 = json.optInt("expiresIn", 600);
            loginActivity.runOnUiThread(new ShowVerificationRunnable(loginActivity, ticket, optString, optInt, optInt2));
        } catch (Exception e) {
            // A server error shows its own display message. Any other failure, including a missing
            // "ticket" key, shows the generic connection message.
            if (e instanceof HttpException) {
                message = ((HttpException) e).userMessage();
            } else {
                message = "Không kết nối được máy chủ Example Play. Kiểm tra mạng và thử lại.";
            }
            loginActivity.runOnUiThread(new ActivityStringRunnable(loginActivity, message, 1));
        }
    }
}
