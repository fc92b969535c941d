package com.meldarex.mobile.game.ui;

/** A deferred call for a {@link SquareScreen}, chosen by {@code kind}. */
public final class SquareTask implements Runnable {
    public final SquareScreen screen;
    public final int kind; // 0 = fallback action | other = after renderer gone

    public SquareTask(SquareScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        // Any kind other than 0 runs the step after the renderer is gone.
        switch (kind) {
            case 0:
                SquareScreen.applyFallbackAction(screen);
                return;
            default:
                SquareScreen$2.applyAfterRendererGone(screen);
        }
    }
}
