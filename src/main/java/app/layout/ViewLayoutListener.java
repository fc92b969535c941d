/*
 * Callback receiving a View, two size pairs, an int flag and an int array.
 */
package app.layout;

import android.view.View;

public interface ViewLayoutListener extends ViewBase {
    void onViewLayout(View ad, int width, int height, int intrinsicWidth, int intrinsicHeight, int useIntrinsicSize, int[] useForegroundScreenshot);
}
