package app.layout;

import android.widget.PopupWindow;

/**
 * Static PopupWindow helpers. The class is never instantiated.
 */
public abstract class PopupWindowUtils {

	/**
	 * Sets whether the popup window is touch modal.
	 *
	 * @param popupWindow the popup window to change
	 * @param touchModal false to allow touches outside of the popup window's bounds
	 */
	public static void setTouchModal(PopupWindow popupWindow, boolean touchModal) {
		popupWindow.setTouchModal(touchModal);
	}

}
