/*
 * Reads, writes and compares one accessibility property of a View, picked by kind. Kind 0 is
 * screen-reader focusable, 1 is pane title, 2 is state description, and anything else is heading.
 * Reads and writes go through the ViewApi28 and ViewApi30 helpers, and hasChanged reports whether
 * two values differ for that property.
 */
package app.launcher;

import android.text.TextUtils;
import android.view.View;

public final class ViewPropertyAccessor extends AccessibilityProperty {
	public final int kind;

	public ViewPropertyAccessor(int tagKey, Class type, int contentChangeType, int minSdk, int kind) {
		// The fields set after super(0) are inherited, and they take the tag key, value type,
		// content-change type and minimum SDK given here.
		super(0);
		this.kind = kind;
		this.tagKey = tagKey;
		this.valueType = type;
		this.contentChangeType = contentChangeType;
		this.minSdk = minSdk;
	}

	@Override
	public final Object readValue(View view) {
		switch (this.kind) {
			case 0:
				return ViewApi28.isScreenReaderFocusable(view);
			case 1:
				return ViewApi28.getPaneTitle(view);
			case 2:
				return ViewApi30.getStateDescription(view);
			default:
				return ViewApi28.isHeading(view);
		}
	}

	@Override
	public final void writeValue(View view, Object value) {
		switch (this.kind) {
			case 0:
				ViewApi28.setScreenReaderFocusable(view, (Boolean) value);
				return;
			case 1:
				ViewApi28.setPaneTitle(view, (CharSequence) value);
				return;
			case 2:
				ViewApi30.setStateDescription(view, (CharSequence) value);
				return;
			default:
				ViewApi28.setHeading(view, (Boolean) value);
				return;
		}
	}

	@Override
	public final boolean hasChanged(Object oldValue, Object newValue) {
		switch (this.kind) {
			case 0:
				Boolean oldFlag = (Boolean) oldValue;
				Boolean newFlag = (Boolean) newValue;
				// A null Boolean counts as false, so null against FALSE is no change while null
				// against TRUE is.
				return !((oldFlag != null && oldFlag.booleanValue()) == (newFlag != null && newFlag.booleanValue()));
			case 1:
				// TextUtils.equals compares content and treats two nulls as equal.
				return !TextUtils.equals((CharSequence) oldValue, (CharSequence) newValue);
			case 2:
				return !TextUtils.equals((CharSequence) oldValue, (CharSequence) newValue);
			default:
				Boolean oldHeading = (Boolean) oldValue;
				Boolean newHeading = (Boolean) newValue;
				return !((oldHeading != null && oldHeading.booleanValue()) == (newHeading != null && newHeading.booleanValue()));
		}
	}
}
