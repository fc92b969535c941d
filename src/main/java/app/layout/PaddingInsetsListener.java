/*
 * Pads a view by its window insets plus fixed base paddings given at construction. The padding is
 * recomputed from those bases on every inset dispatch, so repeated calls never add up.
 */
package app.layout;

import android.view.View;

public final class PaddingInsetsListener implements OnApplyInsetsListener {
    public final int paddingRight;
    public final int paddingBottom;
    public final int paddingTop;
    public final int paddingLeft;

    public PaddingInsetsListener(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public final WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.impl.getInsets(135);
        view.setPadding(insets.left + paddingLeft, insets.top + paddingTop, insets.right + paddingRight, insets.bottom + paddingBottom);
        // Returns the same insets object instead of consuming it.
        return windowInsets;
    }
}
