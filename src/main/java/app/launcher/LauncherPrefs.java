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
    public final SharedPreferences prefs;

    public LauncherPrefs(Context context) {
        // Using the application context keeps the preferences tied to the process, not to
        // whichever Activity created this object.
        prefs = context.getApplicationContext().getSharedPreferences("gtanet_launcher", Context.MODE_PRIVATE);
        // Drop keys that are no longer used.
        if (prefs.contains("api_base_url")) prefs.edit().remove("api_base_url").apply();
        if (prefs.contains("profile")) prefs.edit().remove("profile").apply();
        if (prefs.contains("perf_monitor")) prefs.edit().remove("perf_monitor").apply();
        if (prefs.contains("access_token")) prefs.edit().remove("access_token").apply();
    }


    public void saveGpuFormat(String fmt) { prefs.edit().putString("gpu_format", fmt).apply(); }
    public void saveGpuName(String name) {
        // Null, empty or "?" names are ignored, so an unknown GPU never overwrites a stored name.
        if (name == null || name.isEmpty() || "?".equals(name)) return;
        prefs.edit().putString("gpu_name", name).apply();
    }
    // FPS cap, 60 by default.
    public int getFpsLimit() { return prefs.getInt("fps_limit", 60); }
    public String getGraphicsQuality() { return LauncherUtils.normalizeQuality(prefs.getString("graphics_quality", "auto")); }
    public String getUsername() { return prefs.getString("username", null); }
    // Pending signup state: ticket, e-mail, username and the expiry and resend times.
    public void saveSignup(long expiresAt, long resendAt, String ticket, String email, String username) {
        // All five keys go into one edit, so they are committed together.
        prefs.edit().putString("signup_ticket", ticket)
                .putString("signup_email", email).putString("signup_username", username)
                .putLong("signup_expires", expiresAt).putLong("signup_resend", resendAt).apply();
    }
    /**
     * volatile makes a write from one thread visible to readers on other threads without locking.
     */
    public static volatile String cachedToken;
    public void clearSignup() {
        prefs.edit().remove("signup_ticket").remove("signup_email").remove("signup_username").remove("signup_expires").remove("signup_resend").apply();
    }

    private static final String FIXED_API_URL = "https://api.launcher.example";
    /**
     * Accepts the https scheme, a host of letters, digits, dots and hyphens, and an optional port
     * of 1 to 5 digits. With matches(), nothing may follow.
     */
    public static final Pattern API_URL_PATTERN = Pattern.compile("https://[A-Za-z0-9.-]+(:\\d{1,5})?");

    public static final Pattern BASE_URL_PATTERN = API_URL_PATTERN;
    /** The API base every request uses; verifyApiUrl sets it before each request. */
    public static volatile String apiBase = FIXED_API_URL;

    // The located endpoint is used while it was located for the fixed one; else the fixed URL.
    public void verifyApiUrl() {
        String located = prefs.getString("located_api_url", null);
        apiBase = located != null && FIXED_API_URL.equals(prefs.getString("located_api_for", null))
                && API_URL_PATTERN.matcher(located).matches() ? located : FIXED_API_URL;
    }

    // The session token lives in the process only (the saved access_token above is dropped).
    public void saveToken(String token) { cachedToken = token; }
    public void clearToken() { cachedToken = null; }
    public void saveUsername(String name) { prefs.edit().putString("username", name).apply(); }


}
