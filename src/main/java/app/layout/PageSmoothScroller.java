/*
 * Smooth scroller that moves to the offset its PageSnapper owner computes with
 * distanceToFinalSnap; d caps the base value at 100, and c returns 100 divided by densityDpi, for
 * example 0.25 at 400 dpi.
 */
package app.layout;

import android.util.DisplayMetrics;

public final class PageSmoothScroller extends androidx.recyclerview.widget.e {
    public PageSmoothScroller(PageSnapper owner, android.content.Context c) {
        super(c);
        this.owner = owner;
    }

    public final PageSnapper owner;

    @Override
    public final int d(int time) {
        return java.lang.Math.min(100, super.d(time));
    }

    @Override
    public final void g(android.view.View v, androidx.recyclerview.widget.n action) {
        int[] distance = owner.distanceToFinalSnap(owner.recyclerView.getLayoutManager(), v);
        int dx = distance[0];
        int dy = distance[1];
        // Because d is capped at 100, time is at most ceil(100 / 0.3356), which is 298; the action
        // is filled only when time is positive.
        int time = (int) java.lang.Math.ceil(d(java.lang.Math.max(java.lang.Math.abs(dx), java.lang.Math.abs(dy))) / 0.3356);
        if (time > 0) {
            action.a = dx;
            action.b = dy;
            action.c = time;
            action.e = super.j;
            action.f = true;
        }
    }

    @Override
    public final float c(DisplayMetrics displayMetrics) {
        return 100f / displayMetrics.densityDpi;
    }
}
