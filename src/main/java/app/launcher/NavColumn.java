/*
 * The vertical list of section tabs in the settings dialog's rail.
 */
package app.launcher;

import android.content.Context;
import android.widget.LinearLayout;

public final class NavColumn extends LinearLayout {

    public NavColumn(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
