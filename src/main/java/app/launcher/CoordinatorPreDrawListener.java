/*
 * Hooks a CoordinatorLayout into its view tree's pre-draw pass: before each frame it calls p(0) on
 * the layout, and returning true lets that draw go ahead.
 */
package app.launcher;

import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class CoordinatorPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final CoordinatorLayout layout;

    public CoordinatorPreDrawListener(CoordinatorLayout coordinatorLayout) {
        this.layout = coordinatorLayout;
    }

    @Override
    public final boolean onPreDraw() {
        this.layout.p(0);
        return true;
    }
}
