/*
 * Wraps a platform WindowInsets behind an InsetsImpl chosen by SDK level: 30, 29, 28, or a legacy
 * one below that. The edge getters, equals and hashCode all delegate to that impl. forView also
 * gives the impl the root insets and root view when the view is attached. The static inset helper
 * shrinks an EdgeInsets by given amounts and never lets an edge go below zero.
 */
package app.launcher;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;
import java.util.WeakHashMap;

public final class WindowInsetsWrapper {
    public static WindowInsetsWrapper DEFAULT_IMPL;
    public final InsetsImpl impl;

    /**
     * Clamps each edge at zero: left 10 minus 4 gives 6, and minus 15 gives 0. When no edge
     * changes, the same instance is returned instead of a new one.
     */
    public static EdgeInsets inset(EdgeInsets insets, int left, int top, int right, int bottom) {
        int newLeft = Math.max(0, insets.left - left);
        int newTop = Math.max(0, insets.top - top);
        int newRight = Math.max(0, insets.right - right);
        int newBottom = Math.max(0, insets.bottom - bottom);
        return (newLeft == insets.left && newTop == insets.top && newRight == insets.right && newBottom == insets.bottom)
                ? insets : EdgeInsets.of(newLeft, newTop, newRight, newBottom);
    }

    public static WindowInsetsWrapper forView(View view, WindowInsets windowInsets) {
        WindowInsetsWrapper wrapper = new WindowInsetsWrapper(Objects.requireNonNull(windowInsets));
        if (view != null) {
            WeakHashMap views = ViewRegistry.views;
            // Root insets and root view are only set for an attached view; otherwise the wrapper
            // holds just the given insets.
            if (ViewAttachment.isAttached(view)) {
                WindowInsetsWrapper rootInsets = RootInsets.get(view);
                InsetsImpl impl = wrapper.impl;
                impl.setRootWindowInsets(rootInsets);
                impl.setRootView(view.getRootView());
            }
        }
        return wrapper;
    }

    public final int getBottom() {
        return this.impl.getInsets().bottom;
    }

    public final int getLeft() {
        return this.impl.getInsets().left;
    }

    public final int getRight() {
        return this.impl.getInsets().right;
    }

    public final int getTop() {
        return this.impl.getInsets().top;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WindowInsetsWrapper)) {
            return false;
        }
        return ObjectHelper.areEqual(this.impl, ((WindowInsetsWrapper) o).impl);
    }

    public final WindowInsets toWindowInsets() {
        InsetsImpl impl = this.impl;
        if (impl instanceof PlatformInsetsImpl) {
            // Only PlatformInsetsImpl variants hold a platform object; the empty impl from the
            // no-argument constructor yields null.
            return ((PlatformInsetsImpl) impl).platformInsets;
        }
        return null;
    }

    @Override
    public final int hashCode() {
        InsetsImpl impl = this.impl;
        if (impl == null) {
            return 0;
        }
        return impl.hashCode();
    }

    public WindowInsetsWrapper(WindowInsets windowInsets) {
        // The check runs from the highest level down, so each device gets the newest impl its SDK
        // supports.
        if (Build.VERSION.SDK_INT >= 30) {
            this.impl = new InsetsImpl30(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            this.impl = new InsetsImpl29(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 28) {
            this.impl = new InsetsImpl28(this, windowInsets);
        } else {
            this.impl = new LegacyInsetsImpl(this, windowInsets);
        }
    }

    public WindowInsetsWrapper() {
        this.impl = new InsetsImpl(this);
    }

    static {
        // Picks the shared default instance once per class load, from the same level split used in
        // the constructor.
        if (Build.VERSION.SDK_INT >= 30) {
            DEFAULT_IMPL = InsetsImpl30.DEFAULT_INSETS;
        } else {
            DEFAULT_IMPL = InsetsImpl.DEFAULT_INSETS;
        }
    }
}
