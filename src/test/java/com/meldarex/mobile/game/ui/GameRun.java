package com.meldarex.mobile.game.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.meldarex.mobile.game.SAMP;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import testsupport.StubServer;

/**
 * Starts the stand-in game against the stand-in API server (whose base URL the launcher stored as
 * ui_base_url) and, as the WebView shadow, records every script the pages are given and whether
 * the process-wide WebView timers are paused.
 */
@Implements(WebView.class)
public class GameRun extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static String base;
    static ActivityController<SAMP> controller;
    static boolean timersPaused;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }

    static SAMP startGame() {
        synchronized (scripts) {
            scripts.clear();
        }
        base = StubServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("gtanet_launcher", Context.MODE_PRIVATE)
                .edit().putString("ui_base_url", base).commit();
        timersPaused = false;
        controller = Robolectric.buildActivity(SAMP.class).setup();
        return controller.get();
    }

    /** The WebView under root whose last loaded URL starts with prefix, or null. */
    static WebView page(View root, String prefix) {
        if (root instanceof WebView) {
            String url = shadowOf((WebView) root).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = page(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> scriptsWith(String part) {
        List<String> out = new ArrayList<>();
        synchronized (scripts) {
            for (String s : scripts) if (s.contains(part)) out.add(s);
        }
        return out;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, which worker threads post to, until a script with part arrives. */
    static String await(String part) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            idle();
            List<String> got = scriptsWith(part);
            if (!got.isEmpty()) return got.get(got.size() - 1);
            Thread.sleep(10);
        }
        fail("no script with " + part);
        return null;
    }

    /** Whether the launcher log got a line with part. */
    static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GTANetLauncher")) {
            if (item.type == Log.INFO && item.msg.contains(part)) return true;
        }
        return false;
    }
}
