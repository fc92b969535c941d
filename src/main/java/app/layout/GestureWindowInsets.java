/*
 * Wraps platform WindowInsets and exposes gesture and tappable-element insets. Each is converted
 * from the inherited platformInsets on first request and cached in a field for later calls.
 */
package app.layout;

import android.view.WindowInsets;

public class GestureWindowInsets extends WindowInsetsBase {
    public Insets systemGestureInsets;
    public Insets mandatorySystemGestureInsets;
    public Insets tappableElementInsets;

    /**
     * The caches start null and the getters fill them lazily, so a non-null result is converted
     * once and then reused.
     */
    public GestureWindowInsets(WindowInsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
        this.systemGestureInsets = null;
        this.mandatorySystemGestureInsets = null;
        this.tappableElementInsets = null;
    }

    @Override
    public Insets getMandatorySystemGestureInsets() {
        if (this.mandatorySystemGestureInsets == null) {
            this.mandatorySystemGestureInsets = Insets.fromPlatform(this.platformInsets.getMandatorySystemGestureInsets());
        }
        return this.mandatorySystemGestureInsets;
    }

    @Override
    public Insets getSystemGestureInsets() {
        if (this.systemGestureInsets == null) {
            this.systemGestureInsets = Insets.fromPlatform(this.platformInsets.getSystemGestureInsets());
        }
        return this.systemGestureInsets;
    }

    @Override
    public Insets getTappableElementInsets() {
        if (this.tappableElementInsets == null) {
            this.tappableElementInsets = Insets.fromPlatform(this.platformInsets.getTappableElementInsets());
        }
        return this.tappableElementInsets;
    }

    @Override
    public WindowInsetsCompat inset(int left, int top, int right, int bottom) {
        return WindowInsetsCompat.fromPlatform(null, this.platformInsets.inset(left, top, right, bottom));
    }

    @Override
    public void setStableInsets(Insets insets) {
    }
}
