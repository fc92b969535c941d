/*
 * Sends the launcher's HTTP calls. Both request and fetchBytes go through open, which sets the
 * timeouts, the JSON Accept header and an optional bearer token, and records the connection before
 * handing it back. request writes an optional JSON body and reads the answer from the input or the
 * error stream. It turns every failure into an HttpException with a code such as timeout, network
 * or the server's own code. Both callers disconnect and clear connection in finally, and
 * startSignup and uploadCrash only build bodies for request.
 */
package app.layout;

import app.launcher.LauncherPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher's one HTTP client for the game's API. Paths starting with "/" go to the API base that
 * LauncherPrefs.verifyApiUrl chose. The live connection is kept in connection so another thread can
 * abort it, and cancelled marks a request whose result is no longer wanted.
 */
public class ApiClient {
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    public volatile boolean cancelled;
    public volatile HttpURLConnection connection;
    public VersionCallback callback;

    public ApiClient() {
        // Defaults are 8 s to connect and 30 s for each read.
        this(8000, 30000);
    }

    public ApiClient(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public String resolveUrl(String pathOrUrl) {
        // A null or empty path gives the bare API base, which AnimationHolder uses as its fallback
        // objects URL; full URLs pass through unchanged.
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return LauncherPrefs.apiBase;
        if (pathOrUrl.startsWith("/")) return LauncherPrefs.apiBase + pathOrUrl;
        return pathOrUrl;
    }

    public static JSONObject credentials(String user, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", user);
            body.put("password", password);
        } catch (JSONException e) {
            // The keys are fixed literals, so a JSONException is rethrown unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
        return body;
    }

    /** Sends the request and returns the JSON answer; any answer other than 2xx becomes an HttpException. */
    public JSONObject request(String method, String pathOrUrl, JSONObject body, String bearerToken) throws IOException {
        HttpURLConnection conn = open(method, resolveUrl(pathOrUrl), bearerToken);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Error statuses carry their body on getErrorStream, which can be null when there is
            // none; null then reads as empty text.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            JSONObject json = null;
            try {
                // An empty body counts as an empty object, so a bodiless 2xx answer returns {}
                // rather than null.
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                // Unparseable text is an error only on 2xx; on an error status json stays null and
                // the status-based code below is used.
                if (status / 100 == 2) throw new HttpException("bad_response", "Máy chủ trả lời không hợp lệ.", status);
            }
            if (status / 100 != 2) {
                // The server's code is looked up as errorCode, then error, then code; a 409 with
                // none of them becomes http_409.
                String code = json == null ? "" : json.optString("errorCode", json.optString("error", json.optString("code", "")));
                String message = json == null ? "" : json.optString("message", "");
                throw new HttpException(code.isEmpty() ? "http_" + status : code, message, status);
            }
            return json;
        } catch (SocketTimeoutException e) {
            // Status 0 marks that no HTTP answer arrived; this branch must precede the general
            // IOException one to keep the timeout code.
            throw new HttpException("timeout", e.getMessage(), 0);
        } catch (HttpException e) {
            // Errors already mapped above are rethrown as they are, keeping their code and status
            // instead of becoming network.
            throw e;
        } catch (IOException e) {
            throw new HttpException("network", e.getMessage(), 0);
        } finally {
            // Clearing connection once the request ends leaves an abort from another thread
            // nothing stale to disconnect.
            conn.disconnect();
            connection = null;
        }
    }

    public byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection conn = open("GET", resolveUrl(url), null);
        try {
            int status = conn.getResponseCode();
            // Unlike request, a failing answer's body is not read, and other I/O errors propagate
            // without being mapped.
            if (status / 100 != 2) throw new HttpException("http_" + status, "", status);
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            }
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    public HttpURLConnection open(String method, String url, String bearerToken) throws IOException {
        // The cancelled flag only stops new connections from opening; one already open is left to
        // an abort through connection.
        if (cancelled) throw new HttpException("cancelled", "", 0);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        if (bearerToken != null && !bearerToken.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        // Stored before any network I/O, so another thread can disconnect it while it connects or
        // reads.
        connection = conn;
        return conn;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Starts a sign-up: the server mails a 6-digit code and answers {ticket, email, resendIn, expiresIn}. */
    public JSONObject startSignup(String username, String password, String email) throws IOException {
        // The body is the credentials object plus email, and the request carries no token.
        JSONObject body = credentials(username, password);
        try {
            body.put("email", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return request("POST", "/api/auth/register/start", body, null);
    }

    /** Sends one crash report (BackgroundTask kind 0); an error answer throws HttpException. */
    public void uploadCrash(String token, String fileName, String version, String text) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // put returns the same object, so the three fields chain onto one body.
            body.put("name", fileName).put("version", version).put("text", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The answer is discarded; success means only that no exception was thrown.
        request("POST", "/api/launcher/crash", body, token);
    }
}
