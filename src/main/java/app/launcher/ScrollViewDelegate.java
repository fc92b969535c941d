/*
 * Adjusts accessibility data for a view by mode, always letting the wrapped delegate or superclass
 * fill it first and then editing the result. Modes 0 and 2 drop the node's collection info, and
 * mode 1 marks the node as not scrollable. Mode 3 reports a NestedScrollView as a ScrollView: the
 * node gets scroll actions that fit its position, events carry its scroll position and range, and
 * page actions move it by one visible page, kept between 0 and the scroll range. Node info takes
 * the mode 3 path for any mode above 2, while events and actions for modes other than 3 go to the
 * superclass.
 */
package app.launcher;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class ScrollViewDelegate extends DelegateBase {
    /**
     * Set once at construction and selects the branch in all three overrides.
     */
    public final int mode;

    public ScrollViewDelegate(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
        AccessibilityNodeInfo accessibilityNodeInfo;
        NestedScrollView nestedScrollView;
        switch (this.mode) {
            case 0:
                accessibilityNodeInfo = accessibilityNodeInfoCompat.info;
                // The wrapped delegate fills the node first, so the setters below override what it
                // set.
                this.delegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                accessibilityNodeInfo.setCollectionInfo(null);
                break;
            case 1:
                accessibilityNodeInfo = accessibilityNodeInfoCompat.info;
                this.delegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                accessibilityNodeInfo.setScrollable(false);
                break;
            case 2:
                accessibilityNodeInfo = accessibilityNodeInfoCompat.info;
                this.delegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                accessibilityNodeInfo.setCollectionInfo(null);
                break;
            default:
                accessibilityNodeInfo = accessibilityNodeInfoCompat.info;
                this.delegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                // Reached for mode 3 and any other value above 2; the cast throws if the view is
                // not a NestedScrollView.
                nestedScrollView = (NestedScrollView) view;
                // The node is labelled with ScrollView's class name rather than the view's own.
                accessibilityNodeInfo.setClassName(ScrollView.class.getName());
                // A disabled view, or one whose content fits with a range of 0, gets no scroll
                // flag or actions here.
                if (nestedScrollView.isEnabled()) {
                    int scrollRange = nestedScrollView.getScrollRange();
                    if (scrollRange > 0) {
                        accessibilityNodeInfo.setScrollable(true);
                        // Up actions are added only below the top and down actions only above the
                        // bottom; at scrollY 0 with range 500 only the down actions appear.
                        if (nestedScrollView.getScrollY() > 0) {
                            accessibilityNodeInfoCompat.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP);
                            accessibilityNodeInfoCompat.addAction(AccessibilityActionCompat.ACTION_PAGE_UP);
                        }
                        if (nestedScrollView.getScrollY() < scrollRange) {
                            accessibilityNodeInfoCompat.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN);
                            accessibilityNodeInfoCompat.addAction(AccessibilityActionCompat.ACTION_PAGE_DOWN);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        switch (this.mode) {
            case 3:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                accessibilityEvent.setClassName(ScrollView.class.getName());
                // Scrollable is reported only when the scroll range is above 0, meaning there is
                // content beyond the viewport.
                accessibilityEvent.setScrollable(nestedScrollView.getScrollRange() > 0);
                accessibilityEvent.setScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setScrollY(nestedScrollView.getScrollY());
                AccessibilityEventCompat.setMaxScrollX(accessibilityEvent, nestedScrollView.getScrollX());
                AccessibilityEventCompat.setMaxScrollY(accessibilityEvent, nestedScrollView.getScrollRange());
                return;
            default:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                return;
        }
    }

    @Override
    public boolean performAccessibilityAction(View view, int i, Bundle bundle) {
        switch (this.mode) {
            case 3:
                boolean scrolled = true;
                // An action the superclass handles ends here with true, before any scrolling.
                if (super.performAccessibilityAction(view, i, bundle)) {
                    return true;
                }
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                if (!nestedScrollView.isEnabled()) {
                    return false;
                }
                // The page size starts from the view height but uses the visible height when the
                // view is untransformed and partly on screen, so a view clipped to 300 px pages by
                // 300 px.
                int height = nestedScrollView.getHeight();
                Rect rect = new Rect();
                if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect)) {
                    height = rect.height();
                }
                // ACTION_SCROLL_FORWARD, accessibilityActionScrollDown and accessibilityActionPageDown
                // share the downward path below, ACTION_SCROLL_BACKWARD, accessibilityActionScrollUp
                // and accessibilityActionPageUp scroll up, and any other action returns false.
                if (i != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                    if (i == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || i == android.R.id.accessibilityActionScrollUp
                            || i == android.R.id.accessibilityActionPageUp) {
                        // i is reused as the page size: the visible height minus top and bottom
                        // padding.
                        i = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                        // Target is one page up, floored at 0: from scrollY 250 with a 200 px page
                        // it is 50, and from 120 it is 0.
                        i = Math.max(nestedScrollView.getScrollY() - i, 0);
                        // Already at the top the target equals scrollY, so nothing moves and false
                        // is returned.
                        if (i != nestedScrollView.getScrollY()) {
                            // t gets offsets from the current position: an x offset back to 0, and
                            // a y offset of target minus scrollY.
                            nestedScrollView.t(0 - nestedScrollView.getScrollX(), i - nestedScrollView.getScrollY(), true);
                        } else {
                            scrolled = false;
                        }
                        return scrolled;
                    }
                    if (i != android.R.id.accessibilityActionScrollDown
                            && i != android.R.id.accessibilityActionPageDown) {
                        return false;
                    }
                }
                i = (height - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                // Target is one page down, capped at the scroll range: scrollY 250, page 200 and
                // range 400 give 400.
                i = Math.min(nestedScrollView.getScrollY() + i, nestedScrollView.getScrollRange());
                // At the bottom the target equals scrollY, so the action reports false.
                if (i != nestedScrollView.getScrollY()) {
                    nestedScrollView.t(0 - nestedScrollView.getScrollX(), i - nestedScrollView.getScrollY(), true);
                } else {
                    scrolled = false;
                }
                return scrolled;
            default:
                // Modes other than 3 keep the superclass behaviour unchanged.
                return super.performAccessibilityAction(view, i, bundle);
        }
    }
}
