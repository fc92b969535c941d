/*
 * Hides a submenu and then forwards a menu item to a controller, as one posted step. The owner's
 * host must be a MenuHost, because run casts it.
 */
package app.layout;

public final class MenuUpdateRunnable implements Runnable {
    public final ControlsHolder owner;
    public final ArgsHolder menuHelper;
    public final Lc menuItem;
    public final Dc menuController;

    public MenuUpdateRunnable(ControlsHolder owner, ArgsHolder menuHelper, Lc menuItem, Dc menuController) {
        this.owner = owner;
        this.menuHelper = menuHelper;
        this.menuItem = menuItem;
        this.menuController = menuController;
    }

    @Override
    public final void run() {
        MenuHost menuHost = (MenuHost) this.owner.host;
        ArgsHolder subMenu = this.menuHelper;
        if (subMenu != null) {
            // The host's updating flag is true only while setShown(false) runs on the helper's
            // second element. A null helper skips the hiding step.
            menuHost.updating = true;
            subMenu.second.setShown(false);
            menuHost.updating = false;
        }
        Lc item = this.menuItem;
        // The controller is called only for an enabled item that has a submenu. Hiding has already
        // happened either way.
        if (item.isEnabled() && item.hasSubMenu()) {
            this.menuController.q(item, null, 4);
        }
    }
}
