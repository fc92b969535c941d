/*
 * Forwards touches from the anchor spinner and exposes the dropdown popup as the menu to forward
 * to. A tap opens the host's popup with the host's text direction and alignment, unless it is
 * already showing.
 */
package app.layout;

public final class PopupActionHandler extends TouchForwarder {

    public final DropdownSpinner host;
    public final DropdownPopup action;

    public PopupActionHandler(DropdownSpinner host, DropdownSpinner anchor, DropdownPopup action) {
        super(anchor);
        this.host = host;
        this.action = action;
    }

    @Override
    public final ShowableMenu getAction() {
        return action;
    }

    @Override
    public final boolean onTap() {
        DropdownSpinner host = this.host;
        if (!host.getInternalPopup().isShowing()) {
            host.popup.show(ViewDirectionCompat.textDirection(host), ViewDirectionCompat.textAlignment(host));
        }
        // Reports the tap as handled even when the popup was already open.
        return true;
    }
}
