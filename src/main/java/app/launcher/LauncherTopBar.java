/*
 * Left part of the main screen's header: the brand mark.
 */
package app.launcher;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;

public final class LauncherTopBar extends LinearLayout {
    public LauncherTopBar(Activity activity) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(app.layout.LauncherUtils.createBrandHeader(activity),
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
