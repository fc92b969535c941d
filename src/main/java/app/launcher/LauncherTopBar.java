/*
 * Left part of the main screen's header. It stays empty and takes the free width, so the buttons
 * and the user badge sit at the right; the logo is shown below it, in the left column.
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
    }
}
