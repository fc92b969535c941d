package com.meldarex.mobile.game.ui;

import android.webkit.WebView;

/** A deferred hit-rect update for the HUD bridge (kind 0) or the UI overlay bridge (kind 1). */
public final class BridgeTask implements Runnable {
    /**
     * kind is set by the constructor used, so bridge and payload always have the types its cases
     * cast to.
     */
    public final int kind; // 0 = HUD hit rects | 1 = UI overlay hit rects
    public final Object bridge; // GameHudOverlay.Bridge for kind 0, GameUiOverlay.Bridge for kind 1
    public final int[] rects;
    public final Object payload; // int[] for kind 0, WebView for kind 1

    public BridgeTask(GameHudOverlay.Bridge bridge, int[] rects, int[] order) {
        kind = 0;
        this.bridge = bridge;
        this.rects = rects;
        this.payload = order;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GameHudOverlay.Bridge.setHitRectsBridge((GameHudOverlay.Bridge) bridge, rects, (int[]) payload);
                return;
            // Reached only through the GameUiOverlay.Bridge constructor, the only one that sets
            // kind 1.
            default:
                GameUiOverlay.Bridge.runSetHit((GameUiOverlay.Bridge) bridge, (WebView) payload, rects);
        }
    }

    public BridgeTask(GameUiOverlay.Bridge bridge, WebView view, int[] rects) {
        kind = 1;
        this.bridge = bridge;
        this.payload = view;
        this.rects = rects;
    }
}
