/*
 * Contract between a menu and its presenter: initForMenu binds it to a MenuBuilder and context,
 * and the other calls update the view and respond to submenu selection, closing, and action-view
 * expand or collapse.
 */
package app.layout;

import android.content.Context;

public interface MenuPresenter {

	void setCallback(MenuCallback cb);

	void initForMenu(Context context, MenuBuilder menu);

	void updateMenuView();

	boolean onSubMenuSelected(SubMenuBuilder subMenu);

	void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

	boolean flagActionItems();

	boolean expandItemActionView(MenuItemImpl item);

	boolean collapseItemActionView(MenuItemImpl item);
}
