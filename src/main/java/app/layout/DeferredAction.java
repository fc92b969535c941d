package app.layout;

import android.widget.FrameLayout;

/** A step run later on the main thread; kind 8 runs once the backdrop has faded in. */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 8) {
            // The backdrop now covers the frame, so its plain fill colour is no longer drawn.
            ((FrameLayout) target).setBackground(null);
        }
    }
}
