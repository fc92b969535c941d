/*
 * Popup for an action bar presenter in one of two modes set by the constructor: mode 1 shows the
 * whole menu and mode 0 shows a submenu. Both constructors pass the presenter's popupCallback to
 * the base class and, when a popup view exists, to that view. On dismissal each mode clears the
 * presenter field that refers to it before running the base dismissal.
 */
package app.layout;

import android.content.Context;
import android.view.View;

import vn.dornevio.game.R;

public final class OverflowMenuPopup extends MenuPopupController {
    public final int mode;
    public final ActionBarMenuPresenter presenter;

    public OverflowMenuPopup(ActionBarMenuPresenter menuPresenter, Context context, MenuModel menu, View anchorView) {
        super(context, menu, anchorView, true, R.attr.actionOverflowMenuStyle, 0);
        mode = 1;
        presenter = menuPresenter;
        gravity = 8388613;
        PopupCallback callback = (PopupCallback) (presenterCallback = menuPresenter.popupCallback);
        MenuPopupView popup = this.popup;
        if (popup != null) {
            popup.setCallback(callback);
        }
    }

    public OverflowMenuPopup(final ActionBarMenuPresenter menuPresenter, Context context, final SubMenuModel submenu, View anchorView) {
        super(context, submenu, anchorView, false, R.attr.actionOverflowMenuStyle, 0);
        mode = 0;
        presenter = menuPresenter;
        // Unless bit 32 of the submenu item's flags is set, the popup anchors to the overflow
        // button, or to the menu view when there is no button.
        if ((submenu.item.flags & 32) != 32) {
            View anchor = menuPresenter.overflowButton;
            this.anchor = anchor == null ? (View) menuPresenter.menuView : anchor;
        }
        PopupCallback callback = (PopupCallback) (presenterCallback = menuPresenter.popupCallback);
        MenuPopupView popup = this.popup;
        if (popup != null) {
            popup.setCallback(callback);
        }
    }

    @Override
    public final void onDismiss() {
        switch (mode) {
            case 0: {
                presenter.submenuPopup = null;
                super.onDismiss();
                break;
            }
            default: {
                // Dismissing the whole-menu popup also closes the presenter's menu with true; a
                // null menu is skipped.
                final MenuModel menu = presenter.menu;
                if (menu != null) {
                    menu.close(true);
                }
                presenter.overflowPopup = null;
                super.onDismiss();
                break;
            }
        }
    }
}
