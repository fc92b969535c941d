/*
 * STAND-IN for the game's own activity. The real com.meldarex.mobile.game.SAMP is backed by the
 * native game engine, which is not part of this build. This plain Activity only lets the in-game
 * overlays run: its content view holds the ui_layout container, it creates the overlays as the
 * game does (GameHudOverlay, GameUiOverlay, CustomKeyboard, LoadingScreen above them), forwards
 * onPause/onResume/onDestroy to them, keeps what the pages set and gives it back where they read
 * it, and writes each command it is sent to the launcher log. Server messages enter through
 * onServerDialog, onHudMessage and onLoadingMessage, where the engine's native side would hand
 * them on. There is no game world: no camera, no vehicle, no native touch controls.
 */
package com.meldarex.mobile.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.launcher.LauncherPrefs;
import app.launcher.LauncherUtils;

import com.meldarex.mobile.game.ui.CustomKeyboard;
import com.meldarex.mobile.game.ui.GameHudOverlay;
import com.meldarex.mobile.game.ui.GameUiOverlay;
import com.meldarex.mobile.game.ui.LoadingScreen;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import vn.dornevio.game.R;

public class SAMP extends Activity implements CustomKeyboard.InputListener {
    private static final String TAG = "GAME";
    private static volatile SAMP instance;

    public LoadingScreen loading;
    public GameHudOverlay hud;
    public GameUiOverlay ui;
    public CustomKeyboard keyboard;

    // What the pages set, given back where the overlays read it.
    private volatile float[] chatBox;
    private volatile float[] radar = {0f, 0f, 0f, 1f, 1f};
    private volatile String crosshair = "";
    private volatile float[] controlInsets = new float[4];
    private volatile int voiceVolume = 100;
    private volatile boolean uiMode;
    private volatile boolean hudReady;
    private volatile boolean hudChat;
    private volatile boolean scoreboardReady;
    private volatile int previewRotation;
    private volatile String crashContext = "";
    private final AtomicBoolean capturing = new AtomicBoolean();

    public static SAMP getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The game surface (black here) with the overlay container above it.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout uiLayout = new FrameLayout(this);
        uiLayout.setId(R.id.ui_layout);
        root.addView(uiLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        hud = new GameHudOverlay(this);
        ui = new GameUiOverlay(this);
        keyboard = new CustomKeyboard(this);
        loading = new LoadingScreen(this);
        log("started");
    }

    @Override
    protected void onPause() {
        super.onPause();
        hud.onPause();
        ui.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hud.onResume();
        ui.onResume();
    }

    @Override
    protected void onDestroy() {
        hud.destroy();
        ui.destroy();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // --- server messages, as the engine's native side hands them on ---

    /** A server dialog: the UI channel goes to the UI pages, any other dialog is only logged. */
    public void onServerDialog(int dialogId, String caption, String body) {
        if (GameUiOverlay.isChannel(dialogId, caption)) {
            ui.onServerMessage(body);
        } else {
            log("dialog " + dialogId + " " + caption);
        }
    }

    public void onHudMessage(String json) {
        hud.onServerMessage(json);
    }

    public void onLoadingMessage(String json) {
        loading.onMessage(json);
    }

    // --- CustomKeyboard ---

    @Override
    public void OnInputEnd(String message) {
        log("chat " + message);
        keyboard.HideInputLayout();
    }

    public void onEventBackPressed() {
        keyboard.HideInputLayout();
    }

    // --- HUD page ---

    public void setHudReady(boolean ready) {
        hudReady = ready;
        log("hud ready " + ready);
    }

    public void setControlInsets(float left, float top, float right, float bottom) {
        controlInsets = new float[]{left, top, right, bottom};
    }

    /** No native chat lines are drawn here, so every spot of the chat box is free. */
    public boolean hudChatTouchFree(float x, float y) {
        return true;
    }

    /** x, y, w, h as the page set them, then the HTML-chat flag and 0; null before the page set a box. */
    public float[] hudChatBox() {
        float[] box = chatBox;
        return box == null ? null : new float[]{box[0], box[1], box[2], box[3], hudChat ? 1f : 0f, 0f};
    }

    public void setHudChat(boolean on) {
        hudChat = on;
        log("hud chat " + on);
    }

    public void hudChatTap() {
        log("hud chat tap");
        keyboard.ShowInputLayout();
    }

    public void sendHudCommand(byte[] command) {
        log("hud command " + new String(command, StandardCharsets.US_ASCII));
    }

    /** No native touch controls here. */
    public float[] hudControls() {
        return new float[0];
    }

    public void pressYes() {
        log("press yes");
    }

    /** x, y, size, scale, and the shown flag. */
    public float[] hudRadar() {
        return radar.clone();
    }

    public void setHudChatLayout(float x, float y, float w, float h) {
        chatBox = new float[]{x, y, w, h};
    }

    public boolean setHudCrosshair(String layout) {
        crosshair = layout;
        log("crosshair " + layout);
        return true;
    }

    public void setHudRadarLayout(float x, float y, float size) {
        float[] r = radar.clone();
        r[0] = x;
        r[1] = y;
        r[2] = size;
        radar = r;
    }

    public void setHudRadarStyle(float scale, float opacity) {
        float[] r = radar.clone();
        r[3] = scale;
        r[4] = opacity > 0f ? 1f : 0f;
        radar = r;
    }

    public boolean tapKey(char key) {
        log("key " + key);
        return true;
    }

    /** Not in a vehicle. */
    public float[] hudVehicle() {
        return null;
    }

    public void cycleWeapon() {
        log("weapon");
    }

    public void setVoiceVolume(int percent) {
        voiceVolume = percent;
        log("voice volume " + percent);
    }

    public void setScoreboardReady(boolean ready) {
        scoreboardReady = ready;
        log("scoreboard ready " + ready);
    }

    public void scoreboardClosed() {
        log("scoreboard closed");
    }

    // --- UI pages ---

    public void updateCrashContext() {
        crashContext = "hud=" + (hud != null && hud.isActive()) + " ui=" + (ui == null ? "" : ui.currentPage());
    }

    public void setPreviewRotation(int degrees) {
        previewRotation = degrees;
    }

    public void sendUiCommand(byte[] command) {
        log("ui command " + new String(command, StandardCharsets.US_ASCII));
    }

    /** The saved quality as the level; no GPU to name. */
    public String graphicsState() {
        try {
            return new JSONObject().put("gpu", "?")
                    .put("level", new LauncherPrefs(this).getGraphicsQuality()).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public void applyGraphics(String quality, int fps) {
        new LauncherPrefs(this).prefs.edit().putString("graphics_quality", quality)
                .putInt("fps_limit", fps).apply();
        log("graphics " + quality + " " + fps + " fps");
    }

    public void applyRenderScale(int percent) {
        new LauncherPrefs(this).prefs.edit().putInt("render_scale", percent).apply();
        log("render scale " + percent);
    }

    public void setUiMode(boolean on) {
        uiMode = on;
        log("ui mode " + on);
    }

    /** No camera: a start is answered with the camera off. */
    public void phoneCam(int op, int a, int b) {
        log("phone cam " + op + " " + a + " " + b);
        if (op == 1) {
            ui.onCamState("{\"on\":0}");
        }
    }

    public boolean phoneCamReady() {
        return false;
    }

    /** The window's own pixels, scaled down to maxSide. */
    public int[] xshotCapture(int maxSide, int waitMs, int[] info) {
        return capture(maxSide, 0, waitMs, info);
    }

    /** The window's pixels at up to 1280 px, followed by a 320 px thumbnail, in one buffer. */
    public int[] xshotCapture2(int waitMs, int[] info) {
        return capture(1280, 320, waitMs, info);
    }

    private int[] capture(int maxSide, int thumbSide, int waitMs, int[] info) {
        if (!capturing.compareAndSet(false, true)) {
            info[7] = 1;
            return null;
        }
        try {
            long asked = SystemClock.uptimeMillis();
            Bitmap[] frame = new Bitmap[1];
            CountDownLatch drawn = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                View v = getWindow().getDecorView();
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    frame[0] = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                    v.draw(new Canvas(frame[0]));
                }
                drawn.countDown();
            });
            if (!drawn.await(waitMs, TimeUnit.MILLISECONDS) || frame[0] == null) {
                info[7] = 2;
                return null;
            }
            Bitmap full = frame[0];
            info[2] = full.getWidth();
            info[3] = full.getHeight();
            info[4] = (int) (SystemClock.uptimeMillis() - asked);
            Bitmap main = fit(full, maxSide);
            Bitmap thumb = thumbSide > 0 ? fit(full, thumbSide) : null;
            int w = main.getWidth(), h = main.getHeight();
            int tw = thumb == null ? 0 : thumb.getWidth(), th = thumb == null ? 0 : thumb.getHeight();
            int[] pixels = new int[w * h + tw * th];
            main.getPixels(pixels, 0, w, 0, 0, w, h);
            if (thumb != null) {
                thumb.getPixels(pixels, w * h, tw, 0, 0, tw, th);
            }
            info[0] = w;
            info[1] = h;
            if (info.length > 10) {
                info[8] = tw;
                info[9] = th;
                info[10] = 1;
            }
            return pixels;
        } catch (InterruptedException | RuntimeException e) {
            info[7] = 3;
            return null;
        } finally {
            capturing.set(false);
        }
    }

    private static Bitmap fit(Bitmap full, int maxSide) {
        int side = Math.max(full.getWidth(), full.getHeight());
        if (side <= maxSide) {
            return full;
        }
        return Bitmap.createScaledBitmap(full, Math.max(1, full.getWidth() * maxSide / side),
                Math.max(1, full.getHeight() * maxSide / side), true);
    }

    // --- loading screen ---

    public void exitGame() {
        log("exit");
        runOnUiThread(this::finish);
    }

    public void onLoadingRetry() {
        log("loading retry");
    }

    private static void log(String msg) {
        LauncherUtils.appendLog(TAG, msg);
    }
}
