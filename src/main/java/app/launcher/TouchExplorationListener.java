/*
 * Wraps a TouchExplorationCallback so that a dropdown end icon's accessibility importance follows
 * touch exploration. Equality and hash come from the delegate.
 */
package app.launcher;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final TouchExplorationCallback delegate;

    public TouchExplorationListener(TouchExplorationCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TouchExplorationListener)) {
            return false;
        }
        // Two wrappers of one delegate are equal, so a new wrapper matches an earlier one in
        // equality-based lookups.
        return this.delegate.equals(((TouchExplorationListener) other).delegate);
    }

    @Override
    public final int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        DropdownEndIconDelegate endIcon = (DropdownEndIconDelegate) ((EndIconTouchCallback) this.delegate).owner;
        AutoCompleteTextView autoCompleteTextView = endIcon.autoCompleteTextView;
        if (autoCompleteTextView == null || CommonUtils.isEditable(autoCompleteTextView)) {
            return;
        }
        // Applies only to non-editable fields: the end icon is not important for accessibility
        // while exploration is on, and important when it is off.
        ViewAccessibility.setImportantForAccessibility(endIcon.endIconView,
                enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
}
