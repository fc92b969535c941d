/*
 * Wraps the launcher's private SharedPreferences file. The constructor removes obsolete keys, and
 * the getters and setters read or write single settings, with each write applied asynchronously.
 * cachedToken is process-wide state, which TaskRunnable clears when a session expires.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

public final class LauncherPrefs {
    public final SharedPreferences p;

    public LauncherPrefs(Context c) {
        // Using the application context keeps the preferences tied to the process, not to
        // whichever Activity created this object.
        p = c.getApplicationContext().getSharedPreferences("gtanet_launcher", Context.MODE_PRIVATE);
        // Drop keys that are no longer used.
        if (p.contains("api_base_url")) p.edit().remove("api_base_url").apply();
        if (p.contains("profile")) p.edit().remove("profile").apply();
        if (p.contains("perf_monitor")) p.edit().remove("perf_monitor").apply();
        if (p.contains("access_token")) p.edit().remove("access_token").apply();
    }

    public void saveGpuFormat(String fmt) { p.edit().putString("gpu_format", fmt).apply(); }
    public void saveGpuName(String name) {
        // Null, empty or "?" names are ignored, so an unknown GPU never overwrites a stored name.
        if (name == null || name.isEmpty() || "?".equals(name)) return;
        p.edit().putString("gpu_name", name).apply();
    }
    // FPS cap, 60 by default.
    public int getFpsLimit() { return p.getInt("fps_limit", 60); }
    public String getGraphicsQuality() { return LauncherUtils.normalizeQuality(p.getString("graphics_quality", "auto")); }
    public String getUsername() { return p.getString("username", null); }
    // Pending signup state: ticket, e-mail, username and the expiry and resend times.
    public void saveSignup(long expiresAt, long resendAt, String ticket, String email, String username) {
        // All five keys go into one edit, so they are committed together.
        p.edit().putString("signup_ticket", ticket)
                .putString("signup_email", email).putString("signup_username", username)
                .putLong("signup_expires", expiresAt).putLong("signup_resend", resendAt).apply();
    }
    /**
     * volatile makes a write from one thread visible to readers on other threads without locking.
     */
    public static volatile String cachedToken;
    public void clearSignup() {
        p.edit().remove("signup_ticket").remove("signup_email").remove("signup_username").remove("signup_expires").remove("signup_resend").apply();
    }

    private static final String FIXED_API_URL = "https://api.launcher.example";
    /**
     * Accepts the https scheme, a host of letters, digits, dots and hyphens, and an optional port
     * of 1 to 5 digits. With matches(), nothing may follow.
     */
    public static final Pattern API_URL_PATTERN = Pattern.compile("https://[A-Za-z0-9.-]+(:\\d{1,5})?");

    // Compares the stored located endpoint with the fixed one; the result is not used.
    public void verifyApiUrl() {
        String ep = p.getString("located_api_url", null);
        if (ep != null) FIXED_API_URL.equals(p.getString("located_api_for", null));
    }

}
