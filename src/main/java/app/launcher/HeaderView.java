/*
 * The main screen's header row: the top bar on the left, the buttons and the user badge on the
 * right (built by app.layout.LauncherUtils.buildHeader).
 */
package app.launcher;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

public final class HeaderView extends LinearLayout {
    public HeaderView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
