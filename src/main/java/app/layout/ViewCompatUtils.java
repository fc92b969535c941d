/*
 * Static setup records whether the platform is API 27 or later. It also looks up `View`'s hidden
 * `computeFitSystemWindows(Rect, Rect)` by reflection and makes it accessible. The method handle
 * stays null and a debug line is logged when the lookup fails. `isLayoutRtl` compares the view's
 * layout direction with right-to-left.
 */
package app.layout;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public abstract class ViewCompatUtils {

    public static final boolean IS_API_27_OR_LATER;

    /**
     * Null when the lookup failed, so callers must check before invoking it.
     */
    public static final Method computeFitSystemWindowsMethod;

    static {
        IS_API_27_OR_LATER = Build.VERSION.SDK_INT >= 27;
        Method compute = null;
        try {
            Class<?>[] params = {Rect.class, Rect.class};
            // `getDeclaredMethod` finds only methods declared on `View` itself, including
            // non-public ones.
            compute = View.class.getDeclaredMethod("computeFitSystemWindows", params);
            if (!compute.isAccessible()) {
                compute.setAccessible(true);
            }
        } catch (NoSuchMethodException e) {
            Log.d("ViewUtils", "Could not find method computeFitSystemWindows. Oh well.");
        }
        computeFitSystemWindowsMethod = compute;
    }

    public static boolean isLayoutRtl(View view) {
        WeakHashMap viewMap = ViewStateStore.viewMap;
        // 1 is the right-to-left layout direction.
        return ViewLayoutCompat.getLayoutDirection(view) == 1;
    }
}
