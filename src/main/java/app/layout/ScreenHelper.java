/*
 * Makes an activity's status and navigation bars transparent and lets its content draw beneath
 * them, choosing the mechanism by platform level.
 */
package app.layout;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

/** Lays a screen out behind transparent system bars; LauncherUtils.applyInsets then pads its content. */
public final class ScreenHelper {
    public static void setup(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // API 30 and later use setDecorFitsSystemWindows(false). Older versions get the same
        // edge-to-edge layout from the system UI flags.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
