/*
 * Carries a WebView to GameUiOverlay on whatever thread runs it. Kind 0 calls reloadIfNotReady,
 * and every other kind value calls dropPreviousIfSame, so only 0 selects the reload.
 */
package app.layout;

import android.webkit.WebView;

import com.meldarex.mobile.game.ui.GameUiOverlay;

public final class OverlayTask implements Runnable {
    public final int            kind;
    public final GameUiOverlay overlay;
    public final WebView        webView;

    public OverlayTask(GameUiOverlay overlay, WebView webView, int kind) {
        this.kind = kind;
        this.overlay = overlay;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.overlay.reloadIfNotReady(this.webView);
                return;
            default:
                this.overlay.dropPreviousIfSame(this.webView);
                return;
        }
    }
}
