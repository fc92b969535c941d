package com.meldarex.mobile.game.ui;

/** A deferred call without arguments on {@link GameHudOverlay.Bridge}, chosen by {@code kind}. */
public final class HudBridgeTask implements Runnable {
    public final int kind; // 0 = chat ready | 1 = ready | other = dismantle
    public final GameHudOverlay.Bridge bridge;

    public HudBridgeTask(GameHudOverlay.Bridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1 dismantles the overlay, so an unknown value is not ignored.
        switch (kind) {
            case 0:
                GameHudOverlay.Bridge.chatReadyBridge(bridge);
                return;
            case 1:
                GameHudOverlay.Bridge.readyBridge(bridge);
                return;
            default:
                GameHudOverlay.Bridge.overlayDismantleBridge(bridge);
        }
    }
}
