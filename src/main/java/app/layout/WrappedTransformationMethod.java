/*
 * Wraps an optional TransformationMethod. In a layout editor, text passes through unchanged;
 * otherwise the delegate runs first, and ViewHost then transforms the whole result only while its
 * mode is 1. Focus changes go only to the delegate.
 */
package app.layout;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public final class WrappedTransformationMethod implements TransformationMethod {
    public final TransformationMethod delegate;

    public WrappedTransformationMethod(TransformationMethod transformationMethod) {
        this.delegate = transformationMethod;
    }

    @Override
    public final CharSequence getTransformation(CharSequence charSequence, View view) {
        if (view.isInEditMode()) {
            return charSequence;
        }
        TransformationMethod transformationMethod = this.delegate;
        // A null delegate leaves the text as given.
        if (transformationMethod != null) {
            charSequence = transformationMethod.getTransformation(charSequence, view);
        }
        // A null result is returned before ViewHost is consulted.
        if (charSequence == null) {
            return null;
        }
        ViewHost instance = ViewHost.getInstance();
        if (instance.getMode() != 1) {
            return charSequence;
        }
        ViewHost instance2 = ViewHost.getInstance();
        // The transform spans the whole text, from 0 to its length.
        return instance2.transform(charSequence, 0, charSequence.length());
    }

    @Override
    public final void onFocusChanged(View view, CharSequence charSequence, boolean focused, int direction, Rect rect) {
        TransformationMethod transformationMethod = this.delegate;
        if (transformationMethod != null) {
            transformationMethod.onFocusChanged(view, charSequence, focused, direction, rect);
        }
    }
}
