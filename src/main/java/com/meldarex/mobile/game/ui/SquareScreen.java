/*
 * Shows a YouTube page on an in-game screen model and streams its frames to native code.
 * onServerMessage records each server message in one of two Target states, and apply picks the
 * target switched on last and loads its page into a WebView. The WebView sits in a Presentation on
 * a private virtual display. onFrame runs on a separate frame thread and passes each RGBA frame
 * from the ImageReader to native code. All other state lives on the main thread through ui. A
 * periodic stale check switches off screens the server has gone quiet about, and page failures
 * lead to reloads, re-creation or a permanent give-up that hands the square's last message to the
 * Fallback.
 */
package com.meldarex.mobile.game.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.meldarex.mobile.game.SAMP;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a YouTube video on the square's LED screen or on a TV set in the game.
 *
 * A WebView is shown on a virtual display whose frames are read back through an
 * ImageReader and handed to the native side, which draws them on the screen
 * model's texture. The server sends "on" messages with the video id, the offset
 * and the volume; a "tvx" message concerns a TV set, any other the square.
 *
 * When the on-screen display cannot be used, the square falls back to the HUD
 * panel and the player is told once that TV video is not available.
 */
final class SquareScreen {

    /**
     * Also names the frame thread and the virtual display.
     */
    private static final String TAG = "GTANetSquare";

    /** Size and density of the virtual display. */
    private static final int WIDTH = 512, HEIGHT = 288, DPI = 128;
    /** The same 16:9 display at a lower resolution for low-end phones. */
    private static final int LIGHT_WIDTH = 384, LIGHT_HEIGHT = 216, LIGHT_DPI = 96;

    /** The square screen model and the texture the frames are drawn on. */
    private static final int SCREEN_MODEL = -3800;
    private static final String SCREEN_TEXTURE = "gn_sq_led";

    /** The TV screen models accepted from the server. */
    private static final int TV_MODEL_STAND = -3931, TV_MODEL_WALL = -3932;
    /** The texture a TV screen's frames are drawn on. */
    private static final String TV_TEXTURE = "gn_tivi_scr";

    /**
     * Used for system services, toasts and the Presentation; lightPage also reads the graphics
     * level from it when it is a SAMP.
     */
    private final Context activity;
    /**
     * Prefix that apply joins to SQUARE_PAGE or TV_PAGE and the query string.
     */
    private final String baseUrl;
    /**
     * Called only from giveUp, with the square's last "on" message.
     */
    private final Fallback fallback;
    /** Handler on the main thread; the views are only touched there. */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Made lazily by create and kept across page re-creations; only destroy quits it.
     */
    private HandlerThread frameThread;
    /**
     * Receives the reader's frame callbacks and the deferred reader close.
     */
    private Handler frameHandler;

    /**
     * Writes into the reader's surface; release frees it.
     */
    private VirtualDisplay display;

    private Presentation presentation;

    private ImageReader reader;

    /**
     * Non-null only between a successful create and release; apply makes a page only when this is
     * null.
     */
    WebView web;

    /** Which video the page is on, so a repeat of the same one does not reload it. */
    String playingKey;
    /** How often the page's renderer has gone away. */
    int rendererLosses;
    /**
     * Volatile because onFrame reads it on the frame thread while apply and stopPage write it on
     * the main thread; true from a nativeStartAt until the next nativeStop.
     */
    private volatile boolean nativeOn;
    /**
     * Either "sq" or "tv@model,x,y,z"; nativeStartAt is called again only when this changes, not
     * on every page reload.
     */
    private String nativeKey;
    /** The target currently on the page, square or TV. */
    private Target shown;

    /**
     * Set once the on-screen display has been given up; from then on the square
     * goes to the HUD panel and the page is not made again.
     */
    private boolean broken;
    /**
     * Limits TV_NOTE to one toast per instance, whether it is shown from giveUp or from a message
     * after the give-up.
     */
    private boolean tvNoted;

    private final Target square = new Target(false);
    private final Target tv = new Target(true);

    /** State of one screen: which video, where it has got to, and how loud. */
    public static final class Target {
        final boolean tv;
        /** The server's last "on" message, handed to the HUD panel on fallback. */
        String lastOn;
        String videoId;
        /**
         * Uptime of the last accepted "on"; wanted ranks targets by it and apply adds the time
         * since it to the offset.
         */
        long wantAt;
        long offsetMs;
        boolean live;
        int gain = 80;
        /**
         * Part of the page key, so a new "s" reloads the page even for the same video id.
         */
        int seq;
        int model;
        float x, y, z;
        /**
         * Refreshed by every parsed message for this target, including volume-only and toggle
         * ones, so those also keep it from going stale.
         */
        long lastMessageAt;
        public Target(boolean tv) {
            this.tv = tv;
        }
    }
    /** The player switched the square's video off for themselves. */
    private boolean userOff;
    /**
     * While set, apply only takes the page down; the targets keep their state for onResume.
     */
    private boolean paused;

    /**
     * True while a stale-check runnable is pending, so armStaleCheck keeps at most one in the
     * queue.
     */
    private boolean staleArmed;
    /** A screen with no message from the server for this long is switched off. */
    private static final long STALE_MS = 75_000L;
    /** How often the message age is checked. */
    private static final long STALE_CHECK_MS = 15_000L;

    /** Delay before the page is loaded again after a main-frame error. */
    private static final long RELOAD_MS = 5_000L;
    /** Delay before the page is made again after its renderer went away. */
    private static final long RECREATE_MS = 3_000L;
    /** Renderer losses after which the on-screen display is given up. */
    private static final int MAX_RENDERER_LOSSES = 3;

    /** The square screen's page. */
    private static final String SQUARE_PAGE = "/ui/manhinh/tv.html";
    /** A TV set's page. */
    private static final String TV_PAGE = "/ui/tivi/screen.html";
    /**
     * Eleven letters, digits, underscores or dashes; an id that fails this switches the target off
     * instead of reaching the page URL.
     */
    private static final String VIDEO_ID = "[A-Za-z0-9_-]{11}";

    /** Where the square's message goes when the display gives up: the HUD panel. */
    public interface Fallback { void toPage(String message); }

    /**
     * Nothing is made here; the page appears only when a message or onResume calls apply.
     */
    public SquareScreen(Context activity, String baseUrl, Fallback fallback) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.fallback = fallback;
    }

    /**
     * Clears both targets so no later apply shows anything, then drops pending stale, reload and
     * re-create runnables. quitSafely still runs a reader close that stopPage already queued.
     */
    public void destroy() {
        square.videoId = null;
        tv.videoId = null;
        stopPage();
        ui.removeCallbacksAndMessages(null);
        if (frameThread != null) {
            frameThread.quitSafely();
            frameThread = null;
            frameHandler = null;
        }
    }

    /**
     * Takes the page down without touching the targets, so onResume can rebuild the same view
     * through apply.
     */
    public void onPause() { paused = true; stopPage(); }
    public void onResume() { paused = false; apply(); }

    /**
     * Takes a message from the server. Returns whether this class handled it;
     * a message that is not JSON is only claimed when it is a "tvx" one.
     */
    public boolean onServerMessage(String json) {
        // Checked as an exact prefix before parsing, so a "tvx" message must start with {"t":"tvx"
        // and no spaces, and the test holds even for text that is not JSON.
        boolean tvx = json != null && json.startsWith("{\"t\":\"tvx\"");

        /** The display was given up: only note once that TV video is unavailable. */
        if (broken) {
            // Square messages after a give-up return false, so the caller can route them
            // elsewhere.
            if (!tvx) return false;
            // Tested on the raw text, without parsing.
            if (!tvNoted && json.contains("\"on\":1")) {
                tvNoted = true;
                note(TV_NOTE);
            }
            return true;
        }

        final JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            return tvx;
        }

        // Messages are stamped before their kind is known, so any parsed message counts as contact
        // for the stale check.
        final Target target = tvx ? tv : square;
        target.lastMessageAt = SystemClock.uptimeMillis();

        if (o.has("on")) {
            if (o.optInt("on", 0) == 1) {
                String id = o.optString("id", "");
                // The square always uses its own model; a TV must name one of the two accepted
                // models.
                int model = tvx ? o.optInt("m", 0) : SCREEN_MODEL;
                // A bad id or model switches the target off rather than keeping its previous
                // video.
                if (!id.matches(VIDEO_ID) || (tvx && model != TV_MODEL_STAND && model != TV_MODEL_WALL)) {
                    target.videoId = null;
                    target.lastOn = null;
                    apply();
                    return true;
                }
                target.videoId = id;
                // Negative offsets become 0, so "o":-500 starts at the beginning.
                target.offsetMs = Math.max(0, o.optLong("o", 0));
                target.live = o.optInt("lv", 0) == 1;
                target.seq = o.optInt("s", 0);
                // A missing "g" keeps the previous volume; 150 becomes 100.
                target.gain = clampVolume(o.optInt("g", target.gain));
                // Makes this the newest request for wanted, and the point the offset is counted
                // from.
                target.wantAt = target.lastMessageAt;
                target.lastOn = json;
                target.model = model;
                target.x = (float) o.optDouble("x", 0);
                target.y = (float) o.optDouble("y", 0);
                target.z = (float) o.optDouble("z", 0);
                armStaleCheck();
            } else {
                target.videoId = null;
                target.lastOn = null;
            }
            apply();
            return true;
        }
        if (o.has("g")) {
            target.gain = clampVolume(o.optInt("g", target.gain));
            /** Only the page on screen is told the new volume. */
            if (shown == target) sendVolume();
            return true;
        }
        // Each "w":1 flips the player's own switch: off, then on again. A message with none of on,
        // g or w=1 is still claimed and only refreshes lastMessageAt.
        if (o.optInt("w", 0) == 1) {
            userOff = !userOff;
            note(userOff
                    ? "Đã tắt video màn hình Quảng Trường với riêng bạn. Gõ /manhinh lần nữa để xem lại."
                    : "Đã bật lại video màn hình Quảng Trường.");
            apply();
        }
        return true;
    }

    /**
     * A failing toast is logged and swallowed, so message handling never fails on it.
     */
    private void note(String line) {
        try {
            Toast.makeText(activity, line, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Log.w(TAG, "note: " + e);
        }
    }

    /** Keeps a volume within 0..100. */
    private static int clampVolume(int raw) { return Math.max(0, Math.min(100, raw)); }

    /**
     * Checks run every STALE_CHECK_MS from the time of arming, not from each message. A screen
     * therefore goes off at the first check more than 75 s after its last message. With a message
     * at arming time, checks at 15 s through 75 s keep it (75000 is not greater than 75000), and
     * the check at 90 s switches it off.
     */
    private void armStaleCheck() {
        if (staleArmed) return;
        staleArmed = true;
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                boolean dropped = false;
                Target[] all = { square, tv };
                for (int i = 0; i < all.length; i++) {
                    Target t = all[i];
                    if (t.videoId != null && now - t.lastMessageAt > STALE_MS) {
                        Log.i(TAG, (t.tv ? "TV" : "square screen")
                                + ": no word from the server for "
                                + (STALE_MS / 1000) + " s: off");
                        t.videoId = null;
                        t.lastOn = null;
                        dropped = true;
                    }
                }
                // Rebuilds the page only when a target really changed.
                if (dropped) apply();
                // Stops re-posting once both are off; the next "on" arms it again.
                if (square.videoId == null && tv.videoId == null) {
                    staleArmed = false;
                    return;
                }
                ui.postDelayed(this, STALE_CHECK_MS);
            }
        }, STALE_CHECK_MS);
    }

    /**
     * The target to show: of the square (unless switched off by the player) and
     * the TV, the one switched on last; the TV wins a tie.
     */
    private Target wanted() {
        Target latest = null;
        for (Target t : new Target[] { square, tv }) {
            if (t.videoId == null) continue;
            // userOff only hides the square; its video stays recorded, so switching back resumes
            // at the offset plus the time since the message.
            if (t == square && userOff) continue;
            // The >= lets the later entry, the TV, win equal times.
            if (latest == null || t.wantAt >= latest.wantAt) latest = t;
        }
        return latest;
    }

    /** Shows the wanted target on the page, or takes the page down. */
    final void apply() {
        final Target want = wanted();
        if (want == null || paused || broken) {
            stopPage();
            return;
        }

        /** A TV's key includes its model and position, so another set is another stream. */
        String key = (want.tv ? "tv:" : "sq:") + want.videoId + "#" + want.seq
                + (want.tv ? "@" + want.model + "," + Math.round(want.x * 10) + ","
                        + Math.round(want.y * 10) + "," + Math.round(want.z * 10) : "");
        // Same key with a live page: no reload, so playback is not restarted.
        if (web != null && key.equals(playingKey)) {
            /** Already playing: only the volume may have changed. */
            shown = want;
            sendVolume();
            return;
        }

        // An existing WebView is reused for a new key; a page is made only when none exists.
        if (web == null && !create()) {
            giveUp("the page could not be made here");
            return;
        }

        playingKey = key;
        shown = want;
        /** A live stream starts where it is now; a recording adds the time since the message. */
        long offset = want.live ? 0L
                : want.offsetMs + Math.max(0L,
                        android.os.SystemClock.uptimeMillis() - want.wantAt);
        String page = baseUrl + (want.tv ? TV_PAGE : SQUARE_PAGE)
                + "?id=" + want.videoId + "&o=" + offset
                + "&lv=" + (want.live ? 1 : 0) + "&vol=" + want.gain
                + "&s=" + want.seq;
        web.loadUrl(page);
        // Holds the "@model,x,y,z" part of the key but not the video or seq, so a new video on the
        // same set keeps the native side running.
        String nativeTarget = want.tv ? "tv" + key.substring(key.indexOf('@')) : "sq";
        // Restarts native drawing only when it is off or aimed at another model or position.
        if (!nativeOn || !nativeTarget.equals(nativeKey)) {
            try {
                if (want.tv) {
                    nativeStartAt(want.model, TV_TEXTURE, true, want.x, want.y, want.z);
                } else {
                    nativeStartAt(SCREEN_MODEL, SCREEN_TEXTURE, false, 0f, 0f, 0f);
                }
                nativeOn = true;
                nativeKey = nativeTarget;
            } catch (UnsatisfiedLinkError e) {
                giveUp("native side missing: " + e.getMessage());
                return;
            }
        }
        Log.i(TAG, (want.tv ? "TV " + key.substring(key.indexOf('@')) : "square screen")
                + ": video " + want.videoId + " at " + offset + " ms"
                + (want.live ? " (live)" : "") + ", volume " + want.gain);
    }

    /** Passes the shown target's volume to the page's player. */
    private void sendVolume() {
        // Does nothing unless a page is loaded and a target is shown.
        if (web == null || playingKey == null || shown == null) return;
        String level = Integer.toString(shown.gain);
        // Prefers a page-side gnTvVolume function; otherwise it posts YouTube player "setVolume"
        // and "unMute" commands into the iframe under #yt. It unmutes only when the level is above
        // 0.
        web.evaluateJavascript("(function(v){"
                + "if(window.gnTvVolume){window.gnTvVolume(v);return;}"
                + "var f=document.querySelector('#yt iframe');"
                + "if(!f||!f.contentWindow)return;"
                + "var c=function(n,a){f.contentWindow.postMessage(JSON.stringify({"
                + "event:'command',func:n,args:a}),'*');};"
                + "c('setVolume',[v]);"
                + "if(v>0)c('unMute',[]);"
                + "})(" + level + ")", null);
    }

    final void stopPage() {
        // Clearing the key makes the next apply load the page again rather than treat it as
        // already playing.
        playingKey = null;
        shown = null;
        if (nativeOn) {
            // Cleared before the call, so a stop that throws is not tried again.
            nativeOn = false;
            nativeKey = null;
            try {
                nativeStop();
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "square screen stop: " + e);
            }
        }
        release();
    }

    private void release() {
        // The WebView is blanked, detached and destroyed before its Presentation is dismissed and
        // the display is released. A failure is logged and the reference is still dropped.
        if (web != null) {
            try {
                web.stopLoading();
                web.loadUrl("about:blank");
                ViewGroup parent = (ViewGroup) web.getParent();
                if (parent != null) parent.removeView(web);
                web.destroy();
            } catch (RuntimeException e) {
                Log.w(TAG, "square screen release: " + e);
            }
            web = null;
        }
        if (presentation != null) {
            try {
                presentation.dismiss();
            } catch (RuntimeException e) {
                Log.w(TAG, "square screen dismiss: " + e);
            }
            presentation = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            /** Closed on the frame thread, after any frame being handled there. */
            final ImageReader dying = reader;
            reader = null;
            // The listener is removed first, so no new onFrame is scheduled for this reader.
            dying.setOnImageAvailableListener(null, null);
            if (frameHandler != null) {
                frameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dying.close();
                    }
                });
            } else {
                // With no frame thread, nothing can be using the reader, so it is closed at once.
                dying.close();
            }
        }
    }

    /** True on a low-RAM device or when the game's graphics level is "low". */
    private boolean lightPage() {
        // Any failure, including a missing native method or bad JSON, counts as not light.
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.isLowRamDevice()) return true;
            if (activity instanceof SAMP) {
                String state = ((SAMP) activity).graphicsState();
                return state != null && "low".equals(new JSONObject(state).optString("level", ""));
            }
            return false;
        } catch (RuntimeException | UnsatisfiedLinkError | org.json.JSONException e) {
            Log.w(TAG, "square screen graphics level: " + e);
            return false;
        }
    }

    /** The native side's answer, or false when the native method is missing. */
    private static boolean nativeUsableSafe() {
        try {
            return nativeUsable();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Hands the latest frame of the virtual display to the native side. After a
     * frame was passed on or failed, the display is given up if the native side
     * no longer accepts it.
     */
    private void onFrame(ImageReader r) {
        Image image = null;
        try {
            // Takes only the newest frame and drops older queued ones. The finally block always
            // closes the image, so the reader, limited to two images, does not run dry.
            image = r.acquireLatestImage();
            if (image == null) return;
            Image.Plane[] planes = image.getPlanes();
            // Only a single-plane, four-bytes-per-pixel frame is passed on; other frames return
            // early and skip the check below.
            if (planes.length < 1 || planes[0].getPixelStride() != 4) return;
            nativeFrame(planes[0].getBuffer(),
                    planes[0].getRowStride(), image.getWidth(), image.getHeight());
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Log.w(TAG, "square screen frame: " + e);
        } finally {
            if (image != null) image.close();
        }
        // The give-up is posted to the main thread because broken and the views belong to it.
        // Several frames may post it before it runs.
        if (nativeOn && !nativeUsableSafe()) {
            ui.post(new Runnable() {
                @Override
                public void run() {
                    giveUpIfNotBroken();
                }
            });
        }
    }

    private native static void nativeStart(int model, String texture);
    private native static void nativeStartAt(
            int model, String texture, boolean tv, float x, float y, float z);
    private native static boolean nativeFrame(
            ByteBuffer pixels, int stride, int width, int height);
    private native static boolean nativeUsable();
    private native static void nativeStop();

    @SuppressLint("SetJavaScriptEnabled")
    private boolean create() {
        try {
            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return false;

            if (frameThread == null) {
                frameThread = new HandlerThread(TAG);
                frameThread.start();
                frameHandler = new Handler(frameThread.getLooper());
            }
            /** A smaller display on low-end phones, with the same 16:9 ratio. */
            boolean light = lightPage();
            int w = light ? LIGHT_WIDTH : WIDTH, h = light ? LIGHT_HEIGHT : HEIGHT,
                    dpi = light ? LIGHT_DPI : DPI;
            /** RGBA frames, handed to the native side as they are. */
            reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            // Runs onFrame on the frame thread, off the main thread.
            reader.setOnImageAvailableListener(r -> onFrame(r), frameHandler);

            display = dm.createVirtualDisplay(TAG, w, h, dpi,
                    reader.getSurface(), 0);
            Log.i(TAG, "square screen page " + w + "x" + h
                    + (light ? " (light)" : ""));
            // A null display is released and reported as a failure like an exception.
            if (display == null) {
                release();
                return false;
            }

            presentation = new Presentation(activity, display.getDisplay());
            Window win = presentation.getWindow();
            if (win != null) {
                // Marks the window as an in-app presentation on the private display; it takes no
                // touches and no focus, so it never steals input from the game.
                win.setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
                win.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            // The Presentation's context gives the WebView the virtual display's size and density.
            web = new WebView(presentation.getContext());
            web.setBackgroundColor(Color.BLACK);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            web.setFocusable(false);
            web.setFocusableInTouchMode(false);

            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // Lets the video start on load, since no one can tap this page.
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setTextZoom(100);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);

            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                    /** Main-frame navigations away from the page are blocked. */
                    return req.isForMainFrame();
                }

                /** A main-frame error loads the page again after a delay. */
                @Override
                public void onReceivedError(WebView v, WebResourceRequest req,
                                            WebResourceError err) {
                    // Sub-resource errors are ignored; only the page itself triggers a reload.
                    if (!req.isForMainFrame()) return;
                    Log.w(TAG, "square screen page failed: "
                            + err.getDescription() + " - again in "
                            + (RELOAD_MS / 1000) + " s");
                    ui.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the reload when the page was re-made or taken down in the
                            // meantime. Clearing the key makes apply load the URL again with a
                            // fresh offset.
                            if (web != v || playingKey == null) return;
                            playingKey = null;
                            apply();
                        }
                    }, RELOAD_MS);
                }

                @Override
                public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                    /** The page is made again later, or given up after too many losses. */
                    Log.w(TAG, "square screen page renderer gone: "
                            + "made again");
                    // Only the current view counts as a loss; an older view is just destroyed.
                    if (v == web) {
                        stopPage();
                        // Never reset, so losses add up over the object's life;
                        // the third one gives up.
                        rendererLosses++;
                        if (rendererLosses >= MAX_RENDERER_LOSSES) {
                            giveUp("its renderer went away " + rendererLosses + " times");
                        } else {
                            ui.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    apply();
                                }
                            }, RECREATE_MS);
                        }
                    } else {
                        v.destroy();
                    }
                    // Returning true tells the WebView the loss was handled, so the app process is
                    // not ended.
                    return true;
                }
            });
            presentation.setContentView(web, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            presentation.show();
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.e(TAG, "square screen: " + e);
            release();
            return false;
        }
    }

    /**
     * Gives up the on-screen display for good: the square's message goes to the
     * HUD panel, and a playing TV is noted once to the player.
     */
    final void giveUp(String reason) {
        // broken is never cleared, so this lasts for the object's life; stopPage
        // runs after it is set, so no later apply makes a page.
        Log.w(TAG, "square screen on the screen unavailable (" + reason
                + "): the HUD panel instead");
        broken = true;
        stopPage();
        // The square's last "on" message goes to the Fallback only if the square is still switched
        // on.
        if (square.lastOn != null && square.videoId != null) {
            fallback.toPage(square.lastOn);
        }
        if (tv.videoId != null && !tvNoted) {
            tvNoted = true;
            note(TV_NOTE);
        }
    }

    /** Gives up when the native side refused the frames, unless already given up. */
    private void giveUpIfNotBroken() {
        // Guards against the several posts onFrame can queue, so giveUp runs once.
        if (!broken) giveUp("the native side refused it (samp_log.txt [SQTV])");
    }

    /** Told to the player once when TV video cannot be shown. */
    private static final String TV_NOTE =
            "Thiết bị này chưa hiển thị được video trên tivi.";

}
