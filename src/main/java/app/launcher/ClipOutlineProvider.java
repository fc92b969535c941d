/*
 * Outline that clips a view to a rounded rectangle; kind 1 (news images) uses 10 dp corners.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class ClipOutlineProvider extends ViewOutlineProvider {
    public final float radius;

    public ClipOutlineProvider(Context context, int kind) {
        this.radius = app.layout.LauncherUtils.dpToPx(kind == 1 ? 10 : 0, context);
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
