/*
 * Runs a server-driven HTML interface over the game in a WebView. Server messages on a reserved
 * dialog channel open, update and close named pages loaded from a base URL. A JavaScript bridge
 * lets the page send ASCII commands, change graphics settings, and drive the phone camera and an
 * embedded browser. Messages wait in a queue until the page calls ready, then go to
 * window.gtanetReceive. Every bridge call checks the shared state (current view, page name, ready
 * and closing flags, close generation), so callbacks from a replaced view are dropped. Renderer
 * crashes reopen the page a limited number of times.
 */
package com.meldarex.mobile.game.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.meldarex.mobile.game.SAMP;

import app.launcher.LauncherPrefs;
import app.launcher.LauncherUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.dornevio.game.R;

public final class GameUiOverlay {
    /**
     * A server dialog counts as a UI message only when both this caption and DIALOG_ID match, as
     * isChannel checks.
     */
    public static final String CAPTION = "GTANET_UI";
    public static final int DIALOG_ID = 32700;
    /**
     * Caps both the queue of undelivered messages and the replay history; at the cap the oldest
     * queued entry is dropped.
     */
    private static final int MAX_PENDING = 16;
    private static final int MAX_COMMAND = 120;

    /**
     * After a main-frame load error the page is reloaded after RELOAD_DELAY_MS if it is still not
     * ready; if it never calls ready, it is loaded once more after READY_RETRY_MS.
     */
    private static final long RELOAD_DELAY_MS = 3000L;
    private static final long READY_RETRY_MS = 5000L;

    /**
     * At most MAX_RENDERER_REOPENS automatic reopens within one RENDERER_WINDOW_MS window, counted
     * from the first crash after the previous window lapsed.
     */
    private static final int MAX_RENDERER_REOPENS = 2;
    private static final long RENDERER_WINDOW_MS = 60000L;
    /**
     * A closing page stays attached this long after its close message, and a switched-away page is
     * dropped after SWITCH_TIMEOUT_MS even if the new one never draws.
     */
    private static final long CLOSE_DELAY_MS = 750L;
    private static final long SWITCH_TIMEOUT_MS = 2500L;

    private static final String TAG = "GTANetUI";

    /**
     * Accepts 1 to 120 printable ASCII characters (space through tilde). For example "/help"
     * passes, while text containing a newline or an accented letter fails. This means the US_ASCII
     * encoding in sendNow never has to substitute a character.
     */
    public static boolean isValidCommand(String s) {
        if (s == null || s.isEmpty() || s.length() > MAX_COMMAND) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e) return false;
        }
        return true;
    }

    /**
     * One bridge is attached per page view under the name "GTANet". hello hands out a random key
     * once; after that the unkeyed send, setGraphics and setRenderScale do nothing and only the T
     * variants carrying the key work. Interface methods run off the UI thread, so work touching
     * views is posted with runOnUiThread.
     */
    public final class Bridge {
        /**
         * Thirty-two hex characters fixed for the bridge's lifetime; every open builds a new
         * bridge and therefore a new key.
         */
        private final String key = newKey();
        /**
         * Comparing web with owner rejects calls once the overlay has moved to another view.
         */
        private final WebView owner;
        // Set once the page has taken its key; the unkeyed calls are refused from then on.
        private volatile boolean keyed;
        private boolean handed;

        public Bridge(WebView owner) {
            this.owner = owner;
        }

        /**
         * Only the first call after load, or after rearm, gets the key; later calls get an empty
         * string. Synchronized together with rearm.
         */
        @JavascriptInterface
        public synchronized String hello() {
            if (handed) {
                Log.w(TAG, "page key asked again on " + page + ": refused");
                return "";
            }
            handed = true;
            keyed = true;
            return key;
        }

        @JavascriptInterface
        public void ready() {
            activity.runOnUiThread(() -> readyFromPage());
        }

        /**
         * Ignored for a stale bridge, a page already ready, or a closing page. The last volume
         * message is replayed first, then the queued messages in arrival order.
         */
        private void readyFromPage() {
            if (web != owner || pageReady || closing) return;
            // Must be set before the loop; otherwise deliver would push each message straight back
            // into pending.
            pageReady = true;
            if (lastVolume != null) {
                web.evaluateJavascript("window.gtanetReceive("
                        + JSONObject.quote(lastVolume) + ")", null);
            }
            ArrayList<String> queued = new ArrayList<>(pending);
            pending.clear();
            for (String m : queued) {
                deliver(m);
            }
        }

        @JavascriptInterface
        public void send(String command) {
            if (!keyed) sendNow(command);
        }

        @JavascriptInterface
        public void sendT(String key, String command) {
            if (keyOk(key)) sendNow(command);
        }

        /**
         * cam1 is advertised only while the native camera reports ready.
         */
        @JavascriptInterface
        public String caps() {
            if (camReady()) {
                return "frame,ext,web,cam1";
            }
            return "frame,ext,web";
        }

        /**
         * Only the first rectangle is used, as x, y, width and height. For example
         * "[[0,600,400,200]]" gives r = {0,600,400,200}, and "[]" clears the area so every touch
         * goes to the game. Short or malformed entries are logged and leave the old rectangle in
         * place.
         */
        @JavascriptInterface
        public void setHitRects(String json) {
            if (web == owner && owner instanceof VehicleWebView) {
                try {
                    JSONArray rects = new JSONArray(json);
                    int[] r = new int[rects.length() == 0 ? 0 : 4];
                    if (rects.length() > 0) {
                        JSONArray first = rects.getJSONArray(0);
                        for (int i = 0; i < 4; i++) r[i] = first.getInt(i);
                    }
                    activity.runOnUiThread(() -> {
                        // Rechecked on the UI thread because the page view may have been replaced
                        // since the JSON was parsed.
                        if (web == owner) {
                            ((VehicleWebView) owner).setHit(r);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "invalid UI touch rectangle");
                }
            }
        }

        @JavascriptInterface
        public void rotate(int degrees) {
            if (web != owner || !pageReady || closing) return;
            activity.runOnUiThread(() -> activity.setPreviewRotation(degrees));
        }

        /**
         * Drops commands from a stale view, before ready, during a close, or when the text fails
         * isValidCommand.
         */
        private void sendNow(String command) {
            if (web != owner || !pageReady || closing
                    || !isValidCommand(command)) return;
            activity.sendUiCommand(command.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Builds on the native graphics state JSON, adding the saved quality, fps and render scale
         * and their option lists. Reading the state also stores the reported GPU name in
         * preferences. A JSON failure or a missing native library returns an empty string.
         */
        @JavascriptInterface
        public String graphics() {
            int[] rates = LauncherUtils.FRAME_RATES;
            if (web != owner) return "";
            try {
                org.json.JSONObject o = new org.json.JSONObject(
                        activity.graphicsState());
                LauncherPrefs p = new LauncherPrefs(activity);
                p.saveGpuName(o.optString("gpu", null));
                o.put("choice", p.getGraphicsQuality());
                o.put("fps", LauncherUtils.snapFrameRate(p.getFpsLimit()));
                JSONArray opts = new JSONArray();
                for (int hz : rates.clone()) opts.put(hz);
                o.put("fpsOptions", opts);
                // Only the first three rates are offered as quick choices.
                JSONArray choices = new JSONArray();
                for (int i = 0; i < 3; i++) choices.put(rates[i]);
                o.put("fpsChoices", choices);
                o.put("renderScale", LauncherUtils.snapPercent(
                        p.prefs.getInt("render_scale", 0)));
                JSONArray rs = new JSONArray();
                int[] scales = LauncherUtils.PERCENT_STEPS;
                // Takes the first seven entries of PERCENT_STEPS as the scale choices.
                for (int i = 0; i < 7; i++) rs.put(scales[i]);
                o.put("renderScales", rs);
                return o.toString();
            } catch (org.json.JSONException | UnsatisfiedLinkError e) {
                Log.w(TAG, "graphics state unavailable: " + e.getMessage());
                return "";
            }
        }

        @JavascriptInterface
        public void setGraphics(String quality, int fps) {
            if (!keyed) applyGraphics(quality, fps);
        }

        @JavascriptInterface
        public void setGraphicsT(String key, String quality, int fps) {
            if (keyOk(key)) applyGraphics(quality, fps);
        }

        @JavascriptInterface
        public void setRenderScale(int percent) {
            if (!keyed) applyRenderScale(percent);
        }

        @JavascriptInterface
        public void setRenderScaleT(String key, int percent) {
            if (keyOk(key)) applyRenderScale(percent);
        }

        /**
         * A choice is applied only when normalizeQuality returns its lowercased form unchanged, so
         * any value the normalizer rewrites is ignored while letter case alone is tolerated.
         */
        private void applyGraphics(String choice, final int fps) {
            if (web != owner || !pageReady || closing || choice == null) return;
            final String normalized = LauncherUtils.normalizeQuality(choice);
            if (!normalized.equals(choice.toLowerCase(Locale.ROOT))) return;
            activity.runOnUiThread(
                    () -> activity.applyGraphics(normalized, fps));
        }

        private void applyRenderScale(final int percent) {
            if (web != owner || !pageReady || closing) return;
            // The raw percent is mapped through snapPercent before it is applied on the UI
            // thread.
            final int chosen = LauncherUtils.snapPercent(percent);
            activity.runOnUiThread(() -> activity.applyRenderScale(chosen));
        }

        /**
         * Uptime of the last external link opened, compared against in openUrlT.
         */
        private long lastLink;

        /**
         * CamPhoto.op returns 0 for an unknown name, which is refused. A true result only means
         * the command was posted; camCommand checks the state again on the UI thread.
         */
        @JavascriptInterface
        public boolean camT(String key, String what, int a, int b) {
            final int op = CamPhoto.op(what);
            if (!keyOk(key) || op == 0) return false;
            if (web != owner || !"phone".equals(page)) return false;
            activity.runOnUiThread(() -> camCommand(owner, op, a, b));
            return true;
        }

        @JavascriptInterface
        public boolean camShotT(String key, final String url) {
            if (!keyOk(key) || web != owner || !"phone".equals(page)) return false;
            activity.runOnUiThread(() -> camShot(owner, url));
            return true;
        }

        /**
         * Only https links that PhoneWebView.isWebUrl accepts leave the game, and only from the
         * current, non-closing page.
         */
        @JavascriptInterface
        public void openUrlT(String key, final String url) {
            if (!keyOk(key) || web != owner || closing
                    || url == null || !url.startsWith("https://")
                    || !PhoneWebView.isWebUrl(url)) return;

            // At most one external link every 1.5 s.
            long now = android.os.SystemClock.uptimeMillis();
            if (now - lastLink < 1500L) return;
            lastLink = now;
            activity.runOnUiThread(() -> openUrlFromPage(url));
        }

        /**
         * Catching RuntimeException covers the case where no installed app handles the browsable
         * link.
         */
        private void openUrlFromPage(String url) {
            try {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.addCategory(Intent.CATEGORY_BROWSABLE);
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(view);
            } catch (RuntimeException e) {
                Log.w(TAG, "no app opens the link: " + e);
            }
        }

        /**
         * The JSON is parsed on the bridge thread and capped at 4096 characters; invalid JSON is
         * dropped silently.
         */
        @JavascriptInterface
        public void webT(String key, String json) {
            if (!keyOk(key) || json == null || json.length() > 4096) return;
            org.json.JSONObject cmd;
            try {
                cmd = new org.json.JSONObject(json);
            } catch (org.json.JSONException e) {
                return;
            }
            activity.runOnUiThread(() -> webFromPage(cmd));
        }

        private void webFromPage(org.json.JSONObject cmd) {
            webCommand(owner, cmd);
        }

        /**
         * Called before a reload so the reloaded document can take the same key again with hello.
         */
        public synchronized void rearm() {
            handed = false;
            keyed = false;
        }

        /**
         * A null key fails; otherwise the ASCII bytes are compared with MessageDigest.isEqual, the
         * time-constant comparison.
         */
        private boolean keyOk(String given) {
            return given != null && MessageDigest.isEqual(
                    given.getBytes(StandardCharsets.US_ASCII),
                    key.getBytes(StandardCharsets.US_ASCII));
        }

    }

    /**
     * Used for the vehicle and actions pages. Returning false for a touch lets it fall through to
     * the views below.
     */
    public static final class VehicleWebView extends WebView {
        /**
         * An empty array means no area, so no touch reaches the page.
         */
        private volatile int[] hit = new int[0];
        /**
         * Decided at ACTION_DOWN for the whole gesture, so a drag that leaves the rectangle still
         * goes to the page.
         */
        private boolean tracking;

        public VehicleWebView(Context context) {
            super(context);
        }

        public void setHit(int[] rect) {
            hit = rect;
        }

        // Only touches that start inside the hit rectangle reach the page; the rest go to the game.
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // With hit {0,600,400,200}, a down at (100,700) is tracked, but one at (100,800) is
            // not, because 800 is not below 600 + 200.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                int[] r = hit;
                tracking = r.length == 4
                        && event.getX() >= r[0] && event.getY() >= r[1]
                        && event.getX() < r[0] + r[2] && event.getY() < r[1] + r[3];
            }
            if (!tracking) {
                return false;
            }
            boolean consumed = super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                tracking = false;
            }
            return consumed;
        }
    }

    private final SAMP activity;
    private final String baseUrl;
    /**
     * Messages waiting for the page to call ready.
     */
    private final List<String> pending = new ArrayList<>();

    /**
     * Messages delivered since the last open, replayed into a new view after a renderer crash.
     */
    private final List<String> pageHistory = new ArrayList<>();
    private WebView web;

    /**
     * The old page view kept on screen during a switch until the new page draws.
     */
    private WebView previous;
    private Bridge bridge;
    /**
     * Null whenever there is no current page view.
     */
    private String page;

    private String pageVersion;
    private boolean gamePaused;
    /**
     * Set when onResume found no page: timers a page paused in onPause are resumed by the next view.
     */
    private boolean resumeTimersOnOpen;
    private boolean pageReady;

    private boolean closing;
    /**
     * Incremented on every open, removal and cancelled close, so a delayed closeIfCurrent can tell
     * its close is no longer the latest.
     */
    private int closeGeneration;

    /**
     * The latest volume message, replayed to each page when it becomes ready.
     */
    private String lastVolume;

    private int rendererReopens;
    private long rendererWindowStart;

    private PhoneWebView browser;

    private boolean camOn;
    /**
     * The view that asked for the last photo; camAnswer replies only to it.
     */
    private WebView camShotFor;
    private XShot camShots;

    /**
     * The base URL comes from the "ui_base_url" preference. When that is missing or the API level
     * is below 25, the fixed default is used after verifyApiUrl.
     */
    public GameUiOverlay(SAMP samp) {
        activity = samp;
        LauncherPrefs p = new LauncherPrefs(samp);
        String override = p.prefs.getString("ui_base_url", null);
        if (override == null || Build.VERSION.SDK_INT < 25) {
            p.verifyApiUrl();
            override = "https://api.game-server.example";
        }
        baseUrl = override;
    }

    /**
     * Sixteen random bytes become 32 lowercase hex digits. For byte 0xA3 (-93), the shift gives
     * -6, and masking with 0xF gives 0xA, so the pair written is "a3".
     */
    private static String newKey() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder(32);
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 0xF, 16))
                    .append(Character.forDigit(x & 0xF, 16));
        }
        return s.toString();
    }

    public static boolean isChannel(int dialogId, String caption) {
        return dialogId == DIALOG_ID && CAPTION.equals(caption);
    }

    public boolean isOpen() {
        return web != null;
    }

    public String currentPage() {
        return page == null ? "" : page;
    }

    /**
     * Stops the camera and drops the old view even when no page is open. pauseTimers acts on every
     * WebView in the process.
     */
    public void onPause() {
        resumeTimersOnOpen = false;
        camOff();
        dropPrevious();
        if (browser != null) {
            browser.onPause();
        }
        if (web == null) {
            return;
        }
        tellPaused(true);
        web.onPause();
        web.pauseTimers();
    }

    /**
     * The page is told it resumed only when the game itself is not paused.
     */
    public void onResume() {
        if (web == null) {
            resumeTimersOnOpen = true;
            return;
        }
        web.resumeTimers();
        web.onResume();
        if (browser != null) {
            browser.onResume();
        }
        if (!gamePaused) {
            tellPaused(false);
        }
    }

    /**
     * Hides the page instead of removing it, so its state survives the pause.
     */
    public void setGamePaused(boolean paused) {
        gamePaused = paused;
        if (paused) {
            camOff();
        }
        if (paused) {
            dropPrevious();
        }
        if (web != null) {
            web.setVisibility(paused ? View.INVISIBLE : View.VISIBLE);
        }
        if (browser != null) {
            browser.setHidden(paused);
        }
        tellPaused(paused);
    }

    /**
     * Only strings starting with {"t":"vol" are taken. The value is stored even with no page, so
     * the next page gets it on ready.
     */
    public void setVolume(String json) {
        if (json == null || !json.startsWith("{\"t\":\"vol\"")) {
            return;
        }
        lastVolume = json;
        if (web != null && pageReady && !closing) {
            web.evaluateJavascript("window.gtanetReceive("
                    + JSONObject.quote(json) + ")", null);
        }
    }

    /**
     * Reads the type t, the page name ui (defaulting to the current page) and the version uv. The
     * open message itself is recorded and delivered to the new page, and it queues there until
     * ready.
     */
    public void onServerMessage(String json) {
        String type;
        String ui;
        String ver;
        try {
            JSONObject o = new JSONObject(json);
            type = o.optString("t");
            ui = o.optString("ui", page);
            ver = o.optString("uv", "");
        } catch (JSONException e) {
            Log.w(TAG, "ignoring malformed UI message");
            return;
        }
        if ("close".equals(type)) {
            // Delivered before close so the page still receives it during the close delay.
            deliver(json);
            close();
            return;
        }
        if ("open".equals(type)) {
            // Page names are 1 to 32 lowercase letters, digits or hyphens.
            if (ui == null || !ui.matches("[a-z0-9-]{1,32}")) {
                return;
            }
            open(ui, ver);
        }
        if (web == null) {
            return;
        }
        // The first entry is kept when the history is full.
        if (pageHistory.size() >= MAX_PENDING) {
            // With 16 entries, index 1 is removed and the new one appended, so the open message at
            // index 0 still starts any replay.
            pageHistory.remove(1);
        }
        pageHistory.add(json);
        deliver(json);
    }

    public void destroy() {
        removeWebView();
    }

    /**
     * Reopening the current page cancels a pending close, otherwise it does nothing. A switch away
     * from a ready page keeps the old view as previous; any other existing view is removed first.
     * If the view cannot be built, the overlay ends up with no page and the UI mode turned off.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void open(String ui, String version) {
        if (web != null && ui.equals(page)) {
            if (closing) {
                closing = false;
                closeGeneration++;
                // setUiMode gets false for the vehicle and actions pages and true for every other
                // page.
                boolean uiMode = !"vehicle".equals(ui) && !"actions".equals(ui);
                activity.setUiMode(uiMode);
            }
            return;
        }
        camOff();
        // A ready page stays on screen until the new one shows.
        boolean switching = web != null && !closing && pageReady;
        if (switching) {
            dropPrevious();
            previous = web;
            web = null;
            page = null;
            closeGeneration++;
        } else if (web != null) {
            removeWebView();
        }
        // Ready state, queue and history belong to the old page and are reset for the new one.
        pageReady = false;
        pending.clear();
        pageHistory.clear();
        WebView w;
        try {
            w = "vehicle".equals(ui) || "actions".equals(ui)
                    ? new VehicleWebView(activity) : new WebView(activity);
            web = w;
            if (resumeTimersOnOpen) {
                resumeTimersOnOpen = false;
                w.resumeTimers();
            }
        } catch (RuntimeException | LinkageError e) {
            Log.e(TAG, "UI WebView unavailable for " + ui + ": " + e);
            dropPrevious();
            web = null;
            page = null;
            activity.setUiMode(false);
            activity.updateCrashContext();
            return;
        }
        page = ui;
        pageVersion = version;
        closing = false;
        // Invalidates any delayed close still posted for an earlier view.
        closeGeneration++;
        w.setBackgroundColor(Color.TRANSPARENT);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (gamePaused) {
            web.setVisibility(View.INVISIBLE);
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);

        s.setTextZoom(100);
        s.setDomStorageEnabled(true);
        // File and content access are off; the page loads from the network, apart from the
        // intercepted sounds.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Lets UI sounds play without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        bridge = new Bridge(web);
        web.addJavascriptInterface(bridge, "GTANet");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (view == web) dropPrevious();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                WebResourceResponse local = localSound(request.getUrl());
                return local != null ? local
                        : super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // Returning true cancels navigation to any other scheme or host inside the view.
                // External links go through openUrlT instead.
                return !isOwnUrl(request.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                                        WebResourceError error) {
                // Only main-frame failures trigger a reload; subresource errors are ignored.
                if (req.isForMainFrame()) {
                    Log.w(TAG, "UI page failed to load: "
                            + error.getDescription() + " - retrying");
                    scheduleReload();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view,
                                               android.webkit.RenderProcessGoneDetail detail) {
                // didCrash exists only from API 26 on, so earlier exits are reported as ended by
                // the system. Returning true marks the loss as handled, so the app process keeps
                // running.
                boolean crash = Build.VERSION.SDK_INT >= 26
                        && detail != null && detail.didCrash();
                Log.w(TAG, "UI page renderer gone (" + (crash
                        ? "crashed" : "ended by the system") + ")");
                onRendererGone(view);
                return true;
            }
        });
        ((ViewGroup) activity.findViewById(R.id.ui_layout))
                .addView(web, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        String url = pageUrl(ui, version);
        // A switch is marked with a #sw fragment, while the ready retry later loads the plain URL.
        web.loadUrl(switching ? app.layout.LauncherUtils.concat(url, "#sw") : url);
        scheduleReadyRetry(url);
        if (switching) {
            WebView gone = previous;
            // Drops the old view after SWITCH_TIMEOUT_MS. dropPreviousIfSame leaves alone any view
            // that a later switch made previous.
            web.postDelayed(() -> dropPreviousIfSame(gone), SWITCH_TIMEOUT_MS);
        }
        boolean uiMode = !"vehicle".equals(ui) && !"actions".equals(ui);
        activity.setUiMode(uiMode);
        activity.updateCrashContext();
    }

    /**
     * A version of 6 to 12 lowercase hex digits selects a versioned index. For example ui "phone"
     * with "a1b2c3" gives base + "/ui/phone/index.html?v=a1b2c3"; otherwise the URL is base +
     * "/ui/phone/".
     */
    private String pageUrl(String ui, String version) {
        if (version != null && version.matches("[0-9a-f]{6,12}")) {
            return baseUrl + "/ui/" + ui + "/index.html?v=" + version;
        }
        return baseUrl + "/ui/" + ui + "/";
    }

    /**
     * retryReadyPage does not reschedule itself, so this retry happens only once per open.
     */
    private void scheduleReadyRetry(String url) {
        if (web == null) return;
        WebView w = web;
        w.postDelayed(() -> retryReadyPage(w, url), READY_RETRY_MS);
    }

    /**
     * The bridge is rearmed first because the new document must call hello again.
     */
    public void retryReadyPage(WebView w, String url) {
        if (web == w && !pageReady && !closing) {
            Log.w(TAG, "UI page not ready after " + READY_RETRY_MS
                    + " ms - loading it again");
            if (bridge != null) bridge.rearm();
            w.loadUrl(url);
        }
    }

    /**
     * Each main-frame error schedules another reload, so a failing page is retried every 3 s while
     * it stays current and not ready.
     */
    private void scheduleReload() {
        if (web == null) return;
        final WebView w = web;
        web.postDelayed(() -> reloadIfNotReady(w), RELOAD_DELAY_MS);
    }

    public void reloadIfNotReady(WebView w) {
        if (web == w && !pageReady) {
            if (bridge != null) bridge.rearm();
            w.reload();
        }
    }

    /**
     * A lost previous view is just disposed. For the current page, its name, version and history
     * are kept, the view is removed, and the page is reopened with the history queued. Crashes at
     * 0 s, 10 s and 20 s reopen twice; the third turns the UI mode off until the 60 s window
     * lapses.
     */
    private void onRendererGone(WebView w) {
        if (w == previous) {
            previous = null;
        }
        if (w != web) {
            ViewGroup parent = (ViewGroup) w.getParent();
            if (parent != null) {
                parent.removeView(w);
            }
            w.destroy();
            return;
        }
        String ui = page;
        String version = pageVersion;
        // A page that was closing is not reopened.
        boolean wanted = ui != null && !closing;
        ArrayList<String> missed = new ArrayList<>(pageHistory);
        removeWebView();
        long now = android.os.SystemClock.uptimeMillis();
        if (now - rendererWindowStart > RENDERER_WINDOW_MS) {
            rendererWindowStart = now;
            rendererReopens = 0;
        }
        if (wanted && rendererReopens < MAX_RENDERER_REOPENS) {
            rendererReopens++;
            open(ui, version);
            // open can fail, so the replay happens only if a view exists. Entries go to pending
            // for delivery on ready and to the history in case of another crash.
            if (web != null) {
                pending.addAll(missed);
                pageHistory.addAll(missed);
            }
        } else {
            activity.setPreviewRotation(0);
            activity.setUiMode(false);
        }
    }

    /**
     * The camera, old view and browser go at once. The vehicle page is removed immediately; any
     * other page stays for CLOSE_DELAY_MS and can be revived by an open of the same page.
     */
    private void close() {
        camOff();
        dropPrevious();
        destroyBrowser();
        if (web == null) {
            return;
        }
        closing = true;
        int generation = ++closeGeneration;
        activity.setPreviewRotation(0);
        activity.setUiMode(false);
        if ("vehicle".equals(page)) {
            removeWebView();
            return;
        }
        final WebView w = web;
        web.postDelayed(() -> closeIfCurrent(w, generation), CLOSE_DELAY_MS);
    }

    /**
     * For example, a close at generation 5 posts closeIfCurrent(w, 5); reopening the same page
     * raises the counter to 6, so the removal is skipped.
     */
    private void closeIfCurrent(WebView w, int generation) {
        if (web == w && closeGeneration == generation) {
            removeWebView();
        }
    }

    /**
     * pageHistory is left as it is; onRendererGone copies it beforehand, and open clears it.
     */
    private void removeWebView() {
        camOff();
        dropPrevious();
        destroyBrowser();
        if (web == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) web.getParent();
        if (parent != null) {
            parent.removeView(web);
        }
        web.destroy();
        web = null;
        bridge = null;
        page = null;
        pageReady = false;
        closing = false;
        closeGeneration++;
        pending.clear();
        activity.updateCrashContext();
    }

    /**
     * Guarded with &&, so pages without gtanetPause ignore it; it is sent whether or not the page
     * is ready.
     */
    private void tellPaused(boolean paused) {
        if (web != null) {
            web.evaluateJavascript("window.gtanetPause&&window.gtanetPause("
                    + paused + ")", null);
        }
    }
    public void dropPreviousIfSame(WebView w) {
        if (previous == w) {
            dropPrevious();
        }
    }

    /**
     * An embedded browser owned by the old view is destroyed with it.
     */
    private void dropPrevious() {
        WebView view = previous;
        if (view == null) {
            return;
        }
        previous = null;
        if (browser != null && browser.owner() == view) {
            destroyBrowser();
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        view.destroy();
    }

    // op 1 starts the camera, op 2 stops it; other ops need a running camera.
    private void camCommand(WebView w, int op, int a, int b) {
        // A stop from the current view is honoured even when the page is paused, not ready or
        // closing.
        if (op == 2) {
            if (web == w) camOff();
            return;
        }

        if (web != w || !pageReady || closing || gamePaused
                || !"phone".equals(page)) return;
        if (op != 1 && !camOn) return;
        // camOn is set before the native call and reset if the native library is missing.
        if (op == 1) camOn = true;
        try {
            activity.phoneCam(op, a, b);
        } catch (UnsatisfiedLinkError e) {
            camOn = false;
            Log.e(TAG, "phone camera: " + e.getMessage());
        }
    }

    private void camOff() {
        if (!camOn) return;
        camOn = false;
        try {
            activity.phoneCam(2, 0, 0);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "phone camera: " + e.getMessage());
        }
    }

    private boolean camReady() {
        try {
            return activity.phoneCamReady();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * The reply target is recorded before the camera check, so a refusal also reaches the asking
     * view. An upload URL is passed on only if CamPhoto.isUploadUrl accepts it against the base
     * URL; otherwise null is passed.
     */
    private void camShot(WebView w, String url) {
        if (web != w || !pageReady || closing || !"phone".equals(page)) return;
        camShotFor = w;
        if (!camOn) {
            camAnswer(XShot.cameraRefused());
            return;
        }
        if (camShots == null) {
            camShots = new XShot(activity, this::camAnswer);
        }
        camShots.takeCamera(CamPhoto.isUploadUrl(url, baseUrl) ? url : null);
    }

    /**
     * Accepts short JSON starting with {"on":. A 0 clears camOn; a 1 sets it only while a ready
     * phone page is open. For example {"on":1,"x":2} reaches the page as
     * {"ev":"state","on":1,"x":2}.
     */
    public void onCamState(String json) {
        if (json == null || json.length() > 96 || !json.startsWith("{\"on\":")) return;
        if (json.startsWith("{\"on\":0")) {
            camOn = false;
        } else if (json.startsWith("{\"on\":1")) {
            if (web != null && pageReady && !closing && "phone".equals(page)) camOn = true;
        }
        camToPage("{\"ev\":\"state\"," + json.substring(1));
    }

    private void camToPage(String json) {
        if (web != null && pageReady && "phone".equals(page)) {
            web.evaluateJavascript("window.gtanetCam&&window.gtanetCam("
                    + JSONObject.quote(json) + ")", null);
        }
    }

    private void camAnswer(String json) {
        if (web != null && web == camShotFor) camToPage(json);
    }

    /**
     * Scheme and authority (host and port) must match the base URL; the path is ignored. For
     * example, an http link or one to port 8443 on the same host does not match.
     */
    private boolean isOwnUrl(Uri uri) {
        Uri own = Uri.parse(baseUrl);
        return uri != null
                && own.getScheme() != null && own.getScheme().equals(uri.getScheme())
                && own.getAuthority() != null
                && own.getAuthority().equals(uri.getAuthority());
    }

    // Serves UI sounds from external storage, falling back to the bundled assets.
    private WebResourceResponse localSound(Uri url) {
        if (!isOwnUrl(url)) return null;
        String path = url.getPath();
        // The name pattern allows no slash, so "/ui/sfx/click-1.ogg" maps to exactly one file,
        // "click-1.ogg", directly in the sfx folder.
        if (path == null || !path.startsWith("/ui/sfx/")) return null;
        String name = path.substring("/ui/sfx/".length());
        if (!name.matches("[a-z0-9-]{1,48}\\.ogg")) return null;
        try {
            File file = new File(activity.getExternalFilesDir(null),
                    "dornevio/ui/sfx/" + name);
            // A file in external storage takes precedence over the bundled asset; a missing asset
            // throws IOException, and returning null lets the request go to the network.
            InputStream data = file.isFile()
                    ? new java.io.FileInputStream(file)
                    : activity.getAssets().open("gnui/sfx/" + name);
            HashMap<String, String> head = new HashMap<>();
            // 604800 s is seven days; the open CORS header lets page scripts fetch the sound.
            head.put("Cache-Control", "public, max-age=604800");
            head.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse("audio/ogg", null, 200, "OK",
                    head, data);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Before ready, messages are queued up to MAX_PENDING, dropping the oldest. Afterwards each
     * message is passed as a quoted JSON string, so the page receives text rather than an object.
     */
    private void deliver(String json) {
        if (web == null) return;
        if (!pageReady) {
            if (pending.size() >= MAX_PENDING) pending.remove(0);
            pending.add(json);
            return;
        }
        web.evaluateJavascript("window.gtanetReceive("
                + JSONObject.quote(json) + ")", null);
    }

    /**
     * The browser belongs to one page view and is destroyed if another view sends commands.
     * "close" destroys it, only "open" or "go" create it, and other ops are ignored while there is
     * none.
     */
    private void webCommand(WebView w, JSONObject cmd) {
        if (web != w || !pageReady || closing) return;
        if (browser != null && browser.owner() != w) destroyBrowser();
        String op = cmd.optString("op");
        if ("close".equals(op)) {
            destroyBrowser();
            return;
        }
        if (browser == null) {
            if (!"open".equals(op) && !"go".equals(op)) return;
            browser = new PhoneWebView(activity, w);
        }
        browser.command(cmd);
        if (gamePaused) browser.setHidden(true);
    }

    /**
     * The field is cleared before destroy, so later checks see no browser.
     */
    private void destroyBrowser() {
        PhoneWebView b = browser;
        browser = null;
        if (b != null) b.destroy();
    }

}
