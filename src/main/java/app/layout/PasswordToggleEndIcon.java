/*
 * Configures the password-visibility end icon of a TextInputLayout2. It supplies the icon, content
 * description and click handler, and judges visibility from the bound EditText's transformation
 * method.
 */
package app.layout;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import vn.dornevio.game.R;

public final class PasswordToggleEndIcon extends EndIconDelegate {
	public int iconResId;
	public final ClickHandler clickListener;
	public EditText editText;

	public PasswordToggleEndIcon(TextInputLayout2 layout, int iconResId) {
		super(layout);
		// Defaults to the eye drawable; a non-zero iconResId replaces it, so passing 0 keeps the
		// default.
		this.iconResId = R.drawable.design_password_eye;
		this.clickListener = new ClickHandler(3, this);
		
		if (iconResId != 0) {
			this.iconResId = iconResId;
		}
	}

	@Override
	public final void setUp() {
		refreshIcon();
	}

	@Override
	public final int getIconContentDescription() {
		return R.string.password_toggle_content_description;
	}

	@Override
	public final int getIconResId() {
		return iconResId;
	}

	@Override
	public final View.OnClickListener getOnIconClickListener() {
		return clickListener;
	}

	@Override
	public final boolean isIconSupported() {
		return true;
	}

	@Override
	public final boolean isPasswordVisible() {
		TextView view = editText;
		// With no bound EditText the password counts as visible, as it does under any
		// transformation other than PasswordTransformationMethod.
		return view == null || !(view.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Override
	public final void setEditText(EditText editText) {
		this.editText = editText;
		// The icon is refreshed after binding so its state reflects the new field.
		refreshIcon();
	}

	@Override
	public final void maskPasswordIfNeeded() {
        TextView view = editText;
        if (view != null) {
            int inputType = view.getInputType();
            // Compares for exact equality against four input-type values; any other value,
            // including these with extra bits set, leaves the transformation unchanged.
            if (inputType == 16 || inputType == 128 || inputType == 144 || inputType == 224) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

	@Override
	public final void hidePasswordText() {
		TextView et = editText;
		if (et != null) {
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
}
