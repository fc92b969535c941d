/*
 * Applies the top window inset to one view by adding it to a stored base height and a stored base
 * top padding. Both results are computed from stored bases rather than current values, so repeated
 * inset passes do not accumulate.
 */
package app.layout;

import android.view.View;

public final class TopInsetListener implements InsetsListener {
    /**
     * With the one-argument constructor, both bases are 0. The height then equals the inset, and
     * the top padding equals the inset.
     */
    public int baseHeight;
    public int paddingTop;
    public final View view;

    public TopInsetListener(View view) {
        this.view = view;
    }

    public TopInsetListener(View view, int baseHeight, int paddingTop) {
        this.baseHeight = baseHeight;
        this.view = view;
        this.paddingTop = paddingTop;
    }

    /** Grows the view and its top padding by the top inset; a negative base height keeps the height. */
    @Override
    public WindowInsetsState onApplyWindowInsets(View unused, WindowInsetsState windowInsets) {
        int insetTop = windowInsets.impl.getInsets(7).top;
        View child = view;
        if (baseHeight >= 0) {
            // Example: base 56, padding 8 and inset 24 give a height of 80 and a top padding of
            // 32.
            child.getLayoutParams().height = baseHeight + insetTop;
            // Passing the params back through `setLayoutParams` makes the view request a new
            // layout with the changed height.
            child.setLayoutParams(child.getLayoutParams());
        }
        child.setPadding(child.getPaddingLeft(), paddingTop + insetTop,
                child.getPaddingRight(), child.getPaddingBottom());
        // The same insets object is returned.
        return windowInsets;
    }
}
