package com.meldarex.mobile.game.ui;

import android.webkit.WebView;

import org.json.JSONObject;

/** A deferred call to one of the overlays' callbacks, chosen by {@code kind}. */
public final class UiTask implements Runnable {
    public final int kind; // 0 = reload | 1 = web command | 2 = url | other = release key
    public final Object target; // GameHudOverlay$1 for kind 0, GameUiOverlay.Bridge for kinds 1-2, SquareScreen$2 otherwise
    public final Object arg; // WebView for kind 0, JSONObject for kind 1, String for kind 2, WebView otherwise

    public UiTask(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Target and arg must match the casts for their kind. A mismatch throws ClassCastException
        // only when the task runs, not when it is built.
        switch (kind) {
            case 0:
                GameHudOverlay$1.reloadBridge((GameHudOverlay$1) target, (WebView) arg);
                return;
            case 1:
                GameUiOverlay.Bridge.runWebCommand((GameUiOverlay.Bridge) target, (JSONObject) arg);
                return;
            case 2:
                GameUiOverlay.Bridge.runOpenUrl((GameUiOverlay.Bridge) target, (String) arg);
                return;
            // Every kind other than 0, 1 or 2 lands here, not only an explicit release value.
            default:
                SquareScreen$2.clearKeyAndApply((SquareScreen$2) target, (WebView) arg);
        }
    }
}
