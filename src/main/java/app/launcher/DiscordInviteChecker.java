/*
 * Asks a fixed redirect endpoint for the current invite link. If it answers with a valid link, the
 * link is stored in app.layout.LauncherUtils.sDiscordInviteUrl; otherwise the stored value stays as it was.
 */
package app.launcher;

import java.net.HttpURLConnection;
import java.net.URL;

public final class DiscordInviteChecker implements Runnable {

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://invite.example/discord").openConnection();
            // Read the redirect target instead of following it.
            conn.setInstanceFollowRedirects(false);
            // The connect and read steps are each limited to 8000 ms.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            String invite = conn.getHeaderField("Location");
            // Only accept a plain Discord invite link.
            if (code >= 300 && code < 400 && invite != null
                    && invite.matches(
                    "https://(discord\\.gg|discord\\.com/invite)/[A-Za-z0-9-]{2,32}")) {
                app.layout.LauncherUtils.sDiscordInviteUrl = invite;
            }
        } catch (Exception ignored) {
            // Keep the current value on failure.
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
