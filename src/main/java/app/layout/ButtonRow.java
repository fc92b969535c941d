package app.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Header row with one view at the start and one at the end; the space between them stays empty.
 * The end view is a square as tall as the row.
 */
public final class ButtonRow extends LinearLayout {
    public final View startView;
    public final View endView;

    public ButtonRow(Context context, View startView, View endView) {
        super(context);
        this.startView = startView;
        this.endView = endView;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(startView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(new View(context), new LayoutParams(0, 1, 1f));
        int size = LauncherUtils.dpToPx(LauncherUtils.isSmallScreen(context) ? 36f : 42f, context);
        addView(endView, new LayoutParams(size, size));
    }
}
