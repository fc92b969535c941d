package com.meldarex.mobile.game.ui;

/** A deferred call on a {@link LoadingScreen.Host} (kinds 0 and 1) or a {@link GameUiOverlay.Bridge}. */
public final class HostTask implements Runnable {
    public final int kind; // 0 = hidden action | 1 = ready action | other = overlay ready
    public final Object host;

    public HostTask(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 need a LoadingScreen.Host, any other kind a GameUiOverlay.Bridge. A wrong
        // pairing fails with ClassCastException when run.
        switch (kind) {
            case 0:
                LoadingScreen.Host.runHiddenAction((LoadingScreen.Host) host);
                return;
            case 1:
                LoadingScreen.Host.runReadyAction((LoadingScreen.Host) host);
                return;
            default:
                GameUiOverlay.Bridge.runReady((GameUiOverlay.Bridge) host);
        }
    }
}
