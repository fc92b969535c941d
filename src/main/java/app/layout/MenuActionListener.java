/*
 * Callbacks that prepare a MenuBuilder and handle a selected item, returning a boolean.
 */
package app.layout;

import android.view.MenuItem;

public interface MenuActionListener {
    void onPrepareMenu(MenuBuilder menu);
    boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);
}
