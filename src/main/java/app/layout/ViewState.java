/*
 * A plain mutable holder for view and menu state: bounds, attached menu parts, a saved Bundle,
 * boolean flags and two views. It has no behavior.
 */
package app.layout;

import android.os.Bundle;
import android.view.View;

public final class ViewState {
    public MenuContent menu;
    public int         left;
    public int         top;
    public int         right;
    public int         bottom;
    public MenuBuilder header;
    public Footer      footer;
    public ScrollState scroll;
    public Bundle      state;
    public boolean enabled;
    public boolean selected;
    public boolean focused;
    public boolean visible;
    public boolean expanded;
    public View    anchorView;
    public View    secondaryView;

}
