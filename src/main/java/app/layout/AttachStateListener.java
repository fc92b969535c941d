/*
 * Routes a View's attach and detach callbacks to one of several owners: the kind tag picks the
 * branch, and the token is cast to that branch's type. Kind 0, and any kind other than 0, 1 and 2,
 * unhook a popup's global layout listener on detach and then unregister themselves. Kind 1 adds a
 * layout's touch-exploration listener on attach, removes it on detach and stays registered. Kind 2
 * requests insets once on attach and then unregisters. A token whose type does not match its kind
 * makes the cast throw ClassCastException.
 */
package app.layout;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;

/**
 * View.OnAttachStateChangeListener shared by several owners; the kind tag
 * selects which owner the token is and what is done on attach/detach.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object token;

    public AttachStateListener(int kind, Object token) {
        this.kind = kind;
        this.token = token;
    }

    private final void onAttachedIgnored(View view) {}

    private final void onDetachedIgnored(View view) {}

    private final void onViewIgnored(View view) {}

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (kind) {
            case 0:
                break;
            case 1: {
                EndIconLayout layout = (EndIconLayout) token;
                AccessibilityManager manager = layout.accessibilityManager;
                // The listener is added only while the layout is attached and both the listener
                // and the AccessibilityManager exist; the detach branch removes that same listener
                // again.
                if (layout.touchExplorationListener != null
                        && manager != null
                        && ViewAttachHelper.isAttachedToWindow(layout)) {
                    AccessibilityManagerHelper.addTouchExplorationListener(manager,
                            layout.touchExplorationListener);
                }
                break;
            }
            case 2: {
                View lobby = (View) token;
                // The listener unregisters before requesting insets, which makes it one-shot:
                // later attaches of the same view do nothing here.
                lobby.removeOnAttachStateChangeListener(this);
                ViewInsetsHelper.requestApplyInsets(lobby);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (kind) {
            case 0: {
                CascadingPopup popup = (CascadingPopup) token;
                ViewTreeObserver treeObserver = popup.treeObserver;
                if (treeObserver != null) {
                    // A ViewTreeObserver stops being alive once its view moves to another tree,
                    // and calling it then throws IllegalStateException. That is why the view's
                    // current observer replaces the cached one before the listener is removed.
                    if (!treeObserver.isAlive()) {
                        popup.treeObserver = view.getViewTreeObserver();
                    }

                    popup.treeObserver.removeGlobalOnLayoutListener(popup.globalLayoutListener);
                }

                view.removeOnAttachStateChangeListener(this);
                return;
            }
            case 1: {
                EndIconLayout layout = (EndIconLayout) token;
                TouchExplorationListener listener = layout.touchExplorationListener;
                if (listener != null) {
                    AccessibilityManager manager = layout.accessibilityManager;
                    if (manager != null) {
                        AccessibilityManagerHelper.removeTouchExplorationListener(manager, listener);
                    }
                }

                return;
            }
            case 2:
                break;
            default: {
                StandardPopup popup = (StandardPopup) token;
                ViewTreeObserver observer = popup.treeObserver;
                if (observer != null) {
                    if (!observer.isAlive()) {
                        popup.treeObserver = view.getViewTreeObserver();
                    }

                    popup.treeObserver.removeGlobalOnLayoutListener(popup.globalLayoutListener);
                }

                view.removeOnAttachStateChangeListener(this);
                break;
            }
        }
    }
}
