/*
 * Lays a transparent WebView over the game layout, loads a HUD page from a base URL and links that
 * page to the native game through a JavaScript bridge. Server messages enter through
 * onServerMessage: some go to square, and the rest go through toPage. toPage builds the WebView on
 * demand, records the newest state messages and queues messages until the page calls Bridge.ready,
 * which flushes them in order. Window insets and size changes are passed to the page and, as
 * fractions of the view size, to the native controls. When the renderer process goes away, the
 * view is torn down and rebuilt after a delay, and the stored state is replayed once.
 */
package com.meldarex.mobile.game.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.meldarex.mobile.game.SAMP;

import app.launcher.LauncherPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.dornevio.game.R;

/*
 * In-game HUD drawn by a WebView laid over the game surface. Touches pass through to the
 * game except where they land on one of the rectangles the page reports (see
 * TouchThroughWebView).
 */
public final class GameHudOverlay {
    private static final String TAG = "GTANetHud";
    // Server-side page path under /ui/.
    private static final String PAGE = "damagelog";
    // The only commands the page may send through Bridge.command().
    private static final String HUD_COMMANDS =
            "/menu /phone /nhiemvu /tuido /nghemay /cupmay /huycau /dongco /khoaxe";
    // Messages queued until the page reports ready; the oldest are dropped beyond this.
    private static final int MAX_PENDING = 64;
    // Creating the HUD WebView fails when the WebView package is missing, broken or being
    // updated. Retry at most once per interval instead of on every message.
    private static final long CREATE_RETRY_MS = 10000;
    // Delay before building a new HUD after its renderer went away.
    private static final long RECREATE_DELAY_MS = 1500;
    // Delay before reloading a main-frame page that failed to load.
    private static final long RELOAD_DELAY_MS = 5000;

    private final SAMP activity;
    /**
     * Origin of the page, of the intercepted sound requests and of the accepted screenshot upload
     * prefix; fixed at construction.
     */
    private final String baseUrl;
    private final XShot xshot;
    private final SquareScreen square;
    /**
     * Current HUD view. It is null before creation, after a failed creation and after destroy().
     * Callbacks compare their view against it to tell whether it was replaced.
     */
    WebView web;
    /**
     * Set only by Bridge.ready() on the main thread and cleared by a failed main-frame load or by
     * destroy(); while false, messages wait in pending.
     */
    boolean pageReady;
    // The last message of each state type, replayed into a page created after the old
    // renderer went away.
    private static final String[] STATE_TYPES = {"st", "cfg", "lv", "cover"};
    /**
     * One entry per state type, each overwritten by the newest message of that type.
     */
    private final Map<String, String> lastState = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of messages for a page that is not ready yet; flushed oldest first by Bridge.ready().
     */
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    /**
     * Uptime before which toPage will not call create() again; it starts at zero, so the first
     * message always tries.
     */
    private long createRetryAt;
    /**
     * Set when the renderer goes away, so the next successful createHud() queues the remembered
     * state.
     */
    private boolean replayState;
    // While the game is paused the HUD WebView is kept invisible.
    private boolean gamePaused;
    // Safe insets in density-independent pixels, read by the page through Bridge.insets().
    private volatile String safeInsets = "[0,0,0,0]";
    // Safe insets in pixels, sent to the native side as fractions of the view size.
    private int insetLeft, insetTop, insetRight, insetBottom;
    // Set by destroy(); no automatic re-create afterwards.
    private boolean destroyed;

    public GameHudOverlay(SAMP activity) {
        this.activity = activity;
        LauncherPrefs prefs = new LauncherPrefs(activity);
        String cachedBaseUrl = prefs.prefs.getString("ui_base_url", null);
        // A missing cached URL, or any device below API 25, refreshes the API base setting and falls
        // back to the built-in origin.
        if (cachedBaseUrl == null || Build.VERSION.SDK_INT < 25) {
            prefs.verifyApiUrl();
            cachedBaseUrl = "https://api.gameserver.example";
        }
        this.baseUrl = cachedBaseUrl;
        // xshot and square each get their own HudAnswer wrapping this overlay.
        xshot = new XShot(activity, new HudAnswer(this));
        square = new SquareScreen(activity, baseUrl, new HudAnswer(this));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void create() {
        // Without the ui_layout container, web stays null and createRetryAt is unchanged, so the
        // next message tries again at once.
        ViewGroup layout = activity.findViewById(R.id.ui_layout);
        if (layout == null) {
            return;
        }
        try {
            web = new TouchThroughWebView(activity);
        } catch (RuntimeException | LinkageError e) {
            // The WebView package can be absent, corrupt or mid-update; retry later.
            android.util.Log.e(TAG, "HUD WebView unavailable: " + e);
            web = null;
            createRetryAt = SystemClock.uptimeMillis() + CREATE_RETRY_MS;
            return;
        }
        WebView hud = web;
        hud.setBackgroundColor(Color.TRANSPARENT);
        hud.setOnApplyWindowInsetsListener(this::onApplyInsets);
        hud.addOnLayoutChangeListener(this::onLayoutChange);
        hud.setVerticalScrollBarEnabled(false);
        hud.setHorizontalScrollBarEnabled(false);
        hud.setOverScrollMode(View.OVER_SCROLL_NEVER);
        hud.setFocusable(false);
        hud.setFocusableInTouchMode(false);
        hud.setClickable(false);
        hud.setLongClickable(false);
        // A HUD rebuilt during a pause must start hidden, because setGamePaused() only reached the
        // earlier view.
        if (gamePaused) {
            hud.setVisibility(View.INVISIBLE);
        }
        WebSettings settings = hud.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        // DOM storage, file and content access are off; the page reaches local sounds only through
        // shouldInterceptRequest.
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Every Bridge method marked @JavascriptInterface becomes callable from page script under
        // this name.
        hud.addJavascriptInterface(new Bridge(), "GTANetHud");
        hud.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Cancels every navigation, so the view never leaves the loaded HUD page.
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // Local sound files are answered from disk; anything else is loaded normally.
                WebResourceResponse local = localSound(request.getUrl());
                return local != null ? local : super.shouldInterceptRequest(view, request);
            }

            // A failed main-frame load would leave the HUD blank. Retry after a delay,
            // unless the view was replaced or the page became ready meanwhile.
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (!request.isForMainFrame()) {
                    return;
                }
                android.util.Log.w(TAG, "HUD page failed to load: " + error.getDescription()
                        + " - retrying");
                // Clearing pageReady sends later messages to pending, and the native side is told
                // the HUD is not ready.
                pageReady = false;
                setNativeHud(false);
                // Captures the view current now. The delayed check compares against it, so a view
                // replaced by onRendererGone is never reloaded.
                WebView failed = web;
                view.postDelayed(() -> reloadIfStillPending(failed), RELOAD_DELAY_MS);
            }

            private void reloadIfStillPending(WebView failed) {
                if (web == failed && !pageReady) {
                    failed.reload();
                }
            }

            // The renderer crashed or was killed: replace the WebView.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash() exists only from API O; on older devices a gone renderer is always
                // logged as ended by the system.
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && detail != null && detail.didCrash();
                android.util.Log.w(TAG, "HUD page renderer gone (" + (crashed ? "crashed" :
                        "ended by the system") + "): making the HUD again");
                onRendererGone(view);
                // Returning true reports the loss as handled, which keeps the app process alive.
                return true;
            }
        });
        // Index 0 places the HUD below the other children of ui_layout.
        layout.addView(hud, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Triggers onApplyInsets for the new view, so safeInsets and the control insets are set
        // before the page asks.
        hud.requestApplyInsets();
        // With PAGE as set, this loads baseUrl + "/ui/damagelog/".
        hud.loadUrl(baseUrl + "/ui/" + PAGE + "/");
        activity.updateCrashContext();
    }

    /**
     * Builds the view and, after a renderer loss, queues the remembered state. For example, with
     * "st" and "lv" stored, those two are appended in STATE_TYPES order and delivered once the
     * page is ready. If creation fails, replayState stays true for the next attempt.
     */
    private void createHud() {
        create();
        if (web != null && replayState) {
            // Replay only once, so a failing page cannot cause an endless rebuild loop.
            replayState = false;
            for (String type : STATE_TYPES) {
                String msg = lastState.get(type);
                if (msg != null) {
                    pending.addLast(msg);
                }
            }
        }
    }

    /**
     * Takes the larger of the system bar and cutout insets per side and stores them in two forms:
     * as dp for the page and as pixels for the native controls.
     */
    public WindowInsets onApplyInsets(View v, WindowInsets insets) {
        int left = insets.getSystemWindowInsetLeft();
        int top = insets.getSystemWindowInsetTop();
        int right = insets.getSystemWindowInsetRight();
        int bottom = insets.getSystemWindowInsetBottom();
        // A display cutout widens the insets where it reaches further than the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = Math.max(left, cutout.getSafeInsetLeft());
                top = Math.max(top, cutout.getSafeInsetTop());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
        }
        // Pixels divided by density give dp: a 96 px left inset at density 2.0 becomes 48.0, so
        // safeInsets reads "[48.0,...]".
        float density = v.getResources().getDisplayMetrics().density;
        safeInsets = "[" + left / density + "," + top / density + ","
                + right / density + "," + bottom / density + "]";
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
        // Skipped while the view has no size; onLayoutChange sends it again once a size exists.
        sendControlInsets(v);
        // Only after ready, since the page function may not exist earlier; the script also checks
        // that it exists before calling it.
        if (pageReady) {
            web.evaluateJavascript(
                    "window.gtanetHudViewportChanged && window.gtanetHudViewportChanged()", null);
        }
        // The insets are returned unchanged, not consumed.
        return insets;
    }

    // Re-sends the insets and notifies the page when the view size changed.
    public void onLayoutChange(View v, int l, int t, int r, int b,
                                int ol, int ot, int or, int ob) {
        // Compares widths and heights only, so a move that keeps the size does nothing; a width
        // going from 1080 to 2340 counts as sized.
        boolean sized = r - l != or - ol || b - t != ob - ot;
        if (sized) {
            sendControlInsets(v);
        }
        if (pageReady && sized) {
            web.evaluateJavascript(
                    "window.gtanetHudViewportChanged && window.gtanetHudViewportChanged()", null);
        }
    }

    // Serves /ui/sfx/*.ogg requests on the HUD origin from the app's external files.
    final WebResourceResponse localSound(Uri url) {
        // Requests must match baseUrl in both scheme and authority; other hosts fall through to
        // the network.
        Uri base = Uri.parse(baseUrl);
        if (url == null || base.getScheme() == null || !base.getScheme().equals(url.getScheme())
                || base.getAuthority() == null || !base.getAuthority().equals(url.getAuthority())) {
            return null;
        }
        String path = url.getPath();
        if (path == null || !path.startsWith("/ui/sfx/")) {
            return null;
        }
        String name = path.substring("/ui/sfx/".length());
        // The pattern allows only lowercase letters, digits and hyphens before ".ogg", with no
        // slash: "click-2.ogg" passes, while "Click.ogg" and "a/b.ogg" fail.
        if (!name.matches("[a-z0-9-]{1,48}\\.ogg")) {
            return null;
        }
        File file = new File(activity.getExternalFilesDir(null), "dornevio/ui/sfx/" + name);
        if (!file.isFile()) {
            return null;
        }
        try {
            Map<String, String> headers = new HashMap<>();
            // 604800 seconds is 7 × 24 × 3600, one week of caching.
            headers.put("Cache-Control", "public, max-age=604800");
            headers.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse("audio/ogg", null, 200, "OK", headers,
                    new FileInputStream(file));
        } catch (IOException notAvailable) {
            return null;
        }
    }

    /**
     * For the current view, tears it down and schedules a rebuild. For a view that was already
     * replaced, it only detaches and destroys that view.
     */
    final void onRendererGone(WebView gone) {
        if (gone != web) { // a replaced overlay - only its process still needs releasing
            ViewGroup parent = (ViewGroup) gone.getParent();
            if (parent != null) {
                parent.removeView(gone);
            }
            gone.destroy();
            return;
        }
        // destroy() also tears down square, notifies the native side and clears pending and
        // pageReady.
        destroy();
        destroyed = false; // re-create for a dead renderer, unlike a real teardown
        replayState = true;
        // Build the new WebView outside the renderer-gone callback.
        handler.postDelayed(() -> {
            if (!destroyed && web == null && !activity.isFinishing()) {
                createHud();
            }
        }, RECREATE_DELAY_MS);
    }

    /**
     * Matches the exact serialized start, quotes included: '{"t":"cfg",...' is stored under "cfg",
     * but '{"t":"stx"...' does not match "st", and a message with a space after the brace matches
     * nothing.
     */
    private void rememberState(String message) {
        for (String type : STATE_TYPES) {
            if (message.startsWith("{\"t\":\"" + type + "\"")) {
                lastState.put(type, message);
                return;
            }
        }
    }

    void reply(String message) {
        if (web == null) {
            return;
        }
        if (!pageReady) {
            if (pending.size() >= MAX_PENDING) {
                pending.pollFirst();
            }
            pending.addLast(message);
            return;
        }
        deliver(message);
    }

    /**
     * A missing native library surfaces as UnsatisfiedLinkError; it is logged so the HUD keeps
     * working.
     */
    final void setNativeHud(boolean ready) {
        try {
            activity.setHudReady(ready);
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e(TAG, e.getMessage());
        }
    }

    private WebResourceResponse testPage(Uri url) {
        String path = url == null ? null : url.getPath();
        if (path == null || !path.startsWith("/ui/" + PAGE + "/")) {
            return null;
        }
        String file = path.substring(("/ui/" + PAGE + "/").length());
        if (file.isEmpty()) {
            file = "index.html";
        }
        if (!file.matches("[A-Za-z0-9_.-]+")) {
            return null;
        }
        String mimeType = file.endsWith(".html") ? "text/html"
                : file.endsWith(".js") ? "application/javascript"
                : file.endsWith(".css") ? "text/css" : null;
        if (mimeType == null) {
            return null;
        }
        try {
            return new WebResourceResponse(mimeType, "utf-8",
                    activity.getAssets().open("test_ui/" + PAGE + "/" + file));
        } catch (IOException notAvailable) {
            return null;
        }
    }

    // Delivers one message to the page, creating the HUD first if it is missing and the
    // retry interval has passed.
    void toPage(String message) {
        // The retry gate applies only after a failed WebView construction; a missing layout leaves
        // it at its old value.
        if (web == null && SystemClock.uptimeMillis() >= createRetryAt) {
            createHud();
        }
        // Recorded before the null check, so state is kept even while no view can be built and is
        // ready for a later replay.
        rememberState(message);
        if (web == null) {
            return;
        }
        if (!pageReady) {
            // With 64 messages queued, a 65th removes the oldest, so the queue never exceeds
            // MAX_PENDING.
            if (pending.size() >= MAX_PENDING) {
                pending.pollFirst(); // drop the oldest message
            }
            pending.addLast(message);
            return;
        }
        deliver(message);
    }

    /**
     * Sets destroyed first, so a scheduled rebuild will not run. square is destroyed even when no
     * view exists.
     */
    public void destroy() {
        destroyed = true;
        square.destroy();
        if (web == null) {
            return;
        }
        // The native side is told the HUD is gone before the view is detached.
        setNativeHud(false);
        ViewGroup parent = (ViewGroup) web.getParent();
        if (parent != null) {
            parent.removeView(web);
        }
        web.destroy();
        web = null;
        pageReady = false;
        pending.clear();
    }

    public boolean isActive() {
        return web != null;
    }

    public void onPause() {
        square.onPause();
        if (web == null) {
            return;
        }
        // pauseTimers() is process-wide: it pauses JavaScript timers for every WebView in the app,
        // not only this one.
        web.onPause();
        web.pauseTimers();
    }

    public void onResume() {
        square.onResume();
        if (web == null) {
            return;
        }
        // Reverse of the onPause order.
        web.resumeTimers();
        web.onResume();
    }

    /**
     * "sqtv" messages stay with square only when it returns true; otherwise they also reach the
     * page. "tvx" messages always go to square alone, and everything else goes to toPage.
     */
    public void onServerMessage(String json) {
        if (json != null && json.startsWith("{\"t\":\"sqtv\"")
                && square.onServerMessage(json)) {
            return;
        }
        if (json != null && json.startsWith("{\"t\":\"tvx\"")) {
            square.onServerMessage(json);
            return;
        }
        toPage(json);
    }

    private void deliver(String message) {
        // JSONObject.quote turns the message into a JS string literal, e.g.
        // window.gtanetReceive("{\"t\":\"st\"}"); unlike the viewport call, this one does not
        // check that the function exists.
        web.evaluateJavascript("window.gtanetReceive(" + JSONObject.quote(message) + ")", null);
    }

    public void setGamePaused(boolean paused) {
        // Remembered so that a view built later starts in the matching visibility.
        gamePaused = paused;
        WebView hud = web;
        if (hud != null) {
            hud.setVisibility(paused ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Sends the insets as fractions of the view size: a 96 px left inset on a 2400 px wide view
     * gives 0.04.
     */
    private void sendControlInsets(View v) {
        int width = v.getWidth();
        int height = v.getHeight();
        if (width <= 0 || height <= 0) {
            return; // view has no size yet; the first layout pass re-sends this
        }
        try {
            activity.setControlInsets((float) insetLeft / width, (float) insetTop / height,
                    (float) insetRight / width, (float) insetBottom / height);
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e(TAG, e.getMessage());
        }
    }

    // WebView that takes a touch only when it starts inside one of the page's hit
    // rectangles, or inside the chat box where the native side reports it free.
    public static final class TouchThroughWebView extends WebView {
        /**
         * x, y, width and height of the chat box in view pixels, or null when the last report had
         * none.
         */
        private volatile int[] chatRect;
        /**
         * Decided on ACTION_DOWN and kept for the whole gesture, so a finger that moves out of a
         * rectangle still reaches the page.
         */
        private boolean tracking;
        // Flat list of x, y, width, height in view pixels.
        private volatile int[] hitRects = new int[0];
        private final SAMP game;

        public TouchThroughWebView(SAMP game) {
            super(game);
            this.game = game;
        }

        /**
         * Half-open test: [10,20,100,50] covers x from 10 up to but not including 110, and y from
         * 20 up to but not including 70. The i + 3 bound ignores a trailing partial group.
         */
        private boolean inside(float x, float y) {
            int[] rects = this.hitRects;
            for (int i = 0; i + 3 < rects.length; i += 4) {
                int left = rects[i];
                int top = rects[i + 1];
                if (x >= left && y >= top && x < left + rects[i + 2] && y < top + rects[i + 3]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A touch inside the chat box is taken only if the native side, given coordinates as
         * fractions, reports that spot free; x 540 on a 1080 px width is sent as 0.5.
         */
        private boolean insideChat(float x, float y) {
            int[] rect = this.chatRect;
            if (rect == null) {
                return false;
            }
            int left = rect[0];
            int top = rect[1];
            if (x < left || y < top || x >= left + rect[2] || y >= top + rect[3]) {
                return false;
            }
            int width = getWidth();
            int height = getHeight();
            // Without a size, the fractions would not be finite numbers, so the touch is left to
            // the game.
            if (width <= 0 || height <= 0) {
                return false;
            }
            try {
                return game.hudChatTouchFree(x / width, y / height);
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }

        /**
         * Returning false for an untracked gesture makes the parent offer the event to the views
         * underneath, which is how touches reach the game.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                tracking = inside(event.getX(), event.getY()) || insideChat(event.getX(), event.getY());
            }
            if (!tracking) {
                return false;
            }
            boolean handled = super.dispatchTouchEvent(event);
            // Reset after the gesture ends, so the next ACTION_DOWN decides afresh.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                tracking = false;
            }
            return handled;
        }

        /**
         * Called on the main thread from Bridge.setHitRects; both arrays are replaced whole, never
         * edited in place.
         */
        public void setHitRects(int[] hitRects, int[] chatRect) {
            this.hitRects = hitRects;
            this.chatRect = chatRect;
        }
    }

    /**
     * Its methods run on a WebView background thread. The ones that touch HUD fields post to the
     * main thread; the rest call the activity directly.
     */
    public final class Bridge {
        private Bridge() {}

        /**
         * Six native floats become "[a,b,c,d,e,f]"; fewer values, or a missing native library,
         * give "".
         */
        @JavascriptInterface public String chatBox() {
            String box = "";
            try {
                float[] values = activity.hudChatBox();
                if (values != null && values.length >= 6) {
                    box = "[" + values[0] + "," + values[1] + "," + values[2] + "," + values[3] + ","
                            + values[4] + "," + values[5] + "]";
                }
            } catch (UnsatisfiedLinkError e) {
            }
            return box;
        }

        @JavascriptInterface public void ready() {
            activity.runOnUiThread(() -> {
                // A repeated ready() is ignored. The native side is marked ready before the queued
                // messages are flushed, oldest first.
                if (web != null && !pageReady) {
                    pageReady = true;
                    setNativeHud(true);
                    while (!pending.isEmpty()) {
                        deliver(pending.pollFirst());
                    }
                }
            });
        }

        // The HTML chat is ready.
        @JavascriptInterface public void chatReady() {
            activity.runOnUiThread(() -> {
                // Ignored until the page itself has reported ready.
                if (web != null && pageReady) {
                    try {
                        activity.setHudChat(true);
                    } catch (UnsatisfiedLinkError e) {
                        android.util.Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface public void chatTap() {
            activity.runOnUiThread(() -> {
                if (web != null && pageReady) {
                    try {
                        activity.hudChatTap();
                    } catch (UnsatisfiedLinkError e) {
                        android.util.Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        // Sends one of HUD_COMMANDS to the game.
        @JavascriptInterface public void command(String command) {
            // "/phone" passes, while "/phone x", "" and null are dropped silently.
            if (command != null && !command.isEmpty()
                    && (" " + HUD_COMMANDS + " ").contains(" " + command + " ")) {
                try {
                    activity.sendHudCommand(command.getBytes(StandardCharsets.US_ASCII));
                } catch (UnsatisfiedLinkError e) {
                    android.util.Log.e(TAG, e.getMessage());
                }
            }
        }

        // The native touch controls as a JSON array of [x, y, w, h], or "" when the native
        // library is not loaded.
        @JavascriptInterface public String controls() {
            try {
                // Eight floats become "[[a,b,c,d],[e,f,g,h]]"; leftover values short of four are
                // dropped, and an empty array gives "[]".
                float[] grid = activity.hudControls();
                if (grid == null) {
                    return "";
                }
                StringBuilder out = new StringBuilder(grid.length * 8 + 2).append('[');
                for (int i = 0; i + 3 < grid.length; i += 4) {
                    if (i > 0) {
                        out.append(',');
                    }
                    out.append('[').append(grid[i]).append(',').append(grid[i + 1]).append(',')
                            .append(grid[i + 2]).append(',').append(grid[i + 3]).append(']');
                }
                return out.append(']').toString();
            } catch (UnsatisfiedLinkError e) {
                return "";
            }
        }

        @JavascriptInterface public String hudCommands() {
            // The same list that command() checks against.
            return HUD_COMMANDS;
        }

        // Empty resets the layout, otherwise twelve comma-separated integers.
        @JavascriptInterface public void hudLayout(String layout) {
            // Empty sends a bare "/hudlo". Otherwise exactly twelve signed integers are required,
            // e.g. "-12,0,5,...", up to 80 characters.
            String value = layout == null ? "" : layout.trim();
            if (!value.isEmpty() && (value.length() > 80 || !value.matches("-?\\d+(,-?\\d+){11}"))) {
                return;
            }
            String command = value.isEmpty() ? "/hudlo" : "/hudlo " + value;
            try {
                activity.sendHudCommand(command.getBytes(StandardCharsets.US_ASCII));
            } catch (UnsatisfiedLinkError e) {
                android.util.Log.e(TAG, e.getMessage());
            }
        }

        @JavascriptInterface public String insets() {
            // Read on the bridge thread; the field is volatile, so the latest value from
            // onApplyInsets is seen.
            return safeInsets;
        }

        @JavascriptInterface public void pressYes() {
            try {
                activity.pressYes();
            } catch (UnsatisfiedLinkError e) {
                android.util.Log.e(TAG, e.getMessage());
            }
        }

        @JavascriptInterface public String radar() {
            String radar = "";
            try {
                float[] values = activity.hudRadar();
                if (values != null && values.length >= 5) {
                    // Four numbers followed by two flags, where a value above 0.5 becomes 1:
                    // [0.1,0.2,0.3,0.4,0.9] gives "[0.1,0.2,0.3,0.4,1,0]", the missing sixth value
                    // counting as 0.
                    radar = new StringBuilder("[").append(values[0]).append(",").append(values[1])
                            .append(",").append(values[2]).append(",").append(values[3]).append(",")
                            .append(values[4] > 0.5F ? 1 : 0).append(",")
                            .append(values.length > 5 && values[5] > 0.5F ? 1 : 0).append("]").toString();
                }
            } catch (UnsatisfiedLinkError e) {
            }
            return radar;
        }

        /**
         * JavaScript numbers arrive as double and are narrowed to float. CustomKeyboard gets the
         * box even when the native call fails.
         */
        @JavascriptInterface public void setChatLayout(double x, double y, double w, double h) {
            float fx = (float) x;
            float fy = (float) y;
            float fw = (float) w;
            float fh = (float) h;
            CustomKeyboard.setChatBox(fx, fy, fw, fh);
            try {
                activity.setHudChatLayout(fx, fy, fw, fh);
            } catch (UnsatisfiedLinkError notLoaded) {
                android.util.Log.w(TAG, "Chat layout bridge unavailable");
            }
        }

        @JavascriptInterface public boolean setCrosshair(String layout) {
            // Empty is passed through as "". Otherwise it must look like
            // "1,3,ff0000,10,20,30,40,50": a leading 1, a digit 0 to 6, six hex digits, then five
            // numbers of up to three digits.
            String value = layout == null ? "" : layout.trim();
            if (!value.isEmpty() && (value.length() > 32
                    || !value.matches("1,[0-6],[0-9a-fA-F]{6}(,\\d{1,3}){5}"))) {
                return false;
            }
            try {
                return activity.setHudCrosshair(value);
            } catch (UnsatisfiedLinkError notLoaded) {
                android.util.Log.w(TAG, "Crosshair bridge unavailable");
                return false;
            }
        }

        @JavascriptInterface public void setRadarLayout(double x, double y, double size) {
            try {
                // Values are narrowed to float and passed as given, with no range check.
                activity.setHudRadarLayout((float) x, (float) y, (float) size);
            } catch (UnsatisfiedLinkError notLoaded) {
                android.util.Log.w(TAG, "Radar layout bridge unavailable");
            }
        }

        @JavascriptInterface public void setRadarStyle(double scale, double opacity) {
            try {
                // Passed as given; a missing native library is only logged.
                activity.setHudRadarStyle((float) scale, (float) opacity);
            } catch (UnsatisfiedLinkError notLoaded) {
                android.util.Log.w(TAG, "Radar style bridge unavailable");
            }
        }

        // JSON array of [x, y, w, h(, 1)] rectangles; a fifth value of 1 marks the chat box.
        // At most 16 other rectangles are kept.
        @JavascriptInterface public void setHitRects(String json) {
            // For [[0,0,100,50],[10,10,20,20,1]], hitRects becomes [0,0,100,50] and chat becomes
            // [10,10,20,20]. A later chat entry replaces an earlier one, and non-chat rectangles
            // past the sixteenth are dropped. Any malformed entry discards the whole update and
            // keeps the previous rectangles.
            final int[] receivedHitRects;
            final int[] receivedChat;
            try {
                JSONArray all = new JSONArray(json);
                int[] hitRects = new int[16 * 4];
                int[] chat = null;
                int count = 0;
                for (int index = 0; index < all.length(); index++) {
                    JSONArray rect = all.getJSONArray(index);
                    if (rect.length() > 4 && rect.getInt(4) == 1) {
                        chat = new int[]{ rect.getInt(0), rect.getInt(1), rect.getInt(2), rect.getInt(3) };
                    } else if (count < hitRects.length / 4) {
                        for (int part = 0; part < 4; part++) {
                            hitRects[count * 4 + part] = rect.getInt(part);
                        }
                        count++;
                    }
                }
                // Trimmed to the rectangles actually read, since inside() walks the whole array.
                receivedHitRects = Arrays.copyOf(hitRects, count * 4);
                receivedChat = chat;
            } catch (Exception malformed) {
                android.util.Log.w(TAG, "ignoring malformed HUD hit rectangles");
                return;
            }
            // JavascriptInterface methods do not run on the main thread.
            activity.runOnUiThread(() -> {
                // False when no view exists, so the update is dropped.
                if (web instanceof TouchThroughWebView) {
                    ((TouchThroughWebView) web).setHitRects(receivedHitRects, receivedChat);
                }
            });
        }

        // Only the keys Y, N and H are accepted.
        @JavascriptInterface public boolean tapKey(String label) {
            if (label == null || label.length() != 1) {
                return false;
            }
            char key = label.charAt(0);
            if (key != 'Y' && key != 'N' && key != 'H') {
                return false;
            }
            try {
                // Returns the native result, or false when the library is missing.
                return activity.tapKey(key);
            } catch (UnsatisfiedLinkError e) {
                android.util.Log.e(TAG, e.getMessage());
                return false;
            }
        }

        @JavascriptInterface public String vehicle() {
            String vehicle = "";
            try {
                float[] values = activity.hudVehicle();
                if (values != null && values.length >= 3) {
                    // [42.37, -3, 1500.6] becomes "[42.4,-1,1501]": one decimal, a sign that
                    // counts zero as 1, and a rounded integer.
                    vehicle = new StringBuilder("[").append(Math.round(values[0] * 10.0F) / 10.0F)
                            .append(",").append(values[1] < 0.0F ? -1 : 1).append(",")
                            .append(Math.round(values[2])).append("]").toString();
                }
            } catch (UnsatisfiedLinkError e) {
            }
            return vehicle;
        }

        @JavascriptInterface public void weapon() {
            try {
                activity.cycleWeapon();
            } catch (UnsatisfiedLinkError e) {
                android.util.Log.e(TAG, e.getMessage());
            }
        }

        @JavascriptInterface public void voiceVolume(int percent) {
            try {
                // The percent is passed on with no range check.
                activity.setVoiceVolume(percent);
            } catch (UnsatisfiedLinkError e) {
                android.util.Log.e(TAG, e.getMessage());
            }
        }

        @JavascriptInterface public void scoreboardReady() {
            try {
                // Called directly on the bridge thread, without a hop to the main thread.
                activity.setScoreboardReady(true);
            } catch (UnsatisfiedLinkError e) {
                android.util.Log.e(TAG, e.getMessage());
            }
        }

        @JavascriptInterface public void scoreboardClosed() {
            try {
                activity.scoreboardClosed();
            } catch (UnsatisfiedLinkError e) {
                android.util.Log.e(TAG, e.getMessage());
            }
        }

        // Takes a screenshot; the upload URL is passed on only when it points at the HUD
        // origin's upload endpoint.
        @JavascriptInterface public void xshot(String uploadUrl) {
            // A URL starting with baseUrl + "/api/phone/xp/upload?" is passed on; anything else,
            // or null, becomes take(null).
            xshot.take(uploadUrl == null
                    || !uploadUrl.startsWith(baseUrl + "/api/phone/xp/upload?") ? null : uploadUrl);
        }
    }
}
