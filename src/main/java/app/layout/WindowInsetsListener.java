/*
 * Insets listener whose behaviour depends on kind and on the type of target. For the controls
 * editor, it copies the system window insets into the activity's minLeft, minTop, minRight and
 * minBottom. On API 28 and above, when a display cutout is reported, it raises each minimum to the
 * cutout's safe inset. It then calls applyPresetBounds and passes the insets on unchanged.
 */
package app.layout;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.dornevio.launcher.ui.ControlsEditorActivity;
import com.meldarex.mobile.game.ui.GameHudOverlay;

/**
 * Kind 0 records editor insets. Other kinds return whatever GameHudOverlay.onApplyInsets returns.
 */
public final class WindowInsetsListener implements android.view.View.OnApplyWindowInsetsListener {

    private static final int CONTROLS_EDITOR = 0;

    public final int kind;
    public final java.lang.Object target;

    public WindowInsetsListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        switch (kind) {
            case CONTROLS_EDITOR -> {
                var ctx = (ControlsEditorActivity)target;
                ctx.minLeft = insets.getSystemWindowInsetLeft();
                ctx.minTop = insets.getSystemWindowInsetTop();
                ctx.minRight = insets.getSystemWindowInsetRight();
                ctx.minBottom = insets.getSystemWindowInsetBottom();
                // Each edge takes the larger of the two values; for example, a 24 px system inset
                // and an 80 px cutout give minTop 80.
                if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                    ctx.minLeft = Math.max(ctx.minLeft, insets.getDisplayCutout().getSafeInsetLeft());
                    ctx.minTop = Math.max(ctx.minTop, insets.getDisplayCutout().getSafeInsetTop());
                    ctx.minRight = Math.max(ctx.minRight, insets.getDisplayCutout().getSafeInsetRight());
                    ctx.minBottom = Math.max(ctx.minBottom, insets.getDisplayCutout().getSafeInsetBottom());
                }
                // Bounds are reapplied only after all four minimums are final.
                ctx.applyPresetBounds();

                return insets;
            }
            default -> {
                return ((GameHudOverlay)target).onApplyInsets(v, insets);
            }
        }
    }
}
