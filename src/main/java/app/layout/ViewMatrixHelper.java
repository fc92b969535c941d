package app.layout;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

import com.google.android.material.textfield.TextInputLayout;

public abstract class ViewMatrixHelper
{
    public static final ThreadLocal tempMatrixCache
            = new ThreadLocal();

    public static final ThreadLocal tempPointCache
            = new ThreadLocal();

    /**
     * Recurses up to ancestor first, so ancestor offsets come before this view's. mat is pre-multiplied,
     * not reset, so it must start as the identity.
     */
    public static void computeDescendantMatrix(TextInputLayout
            ancestor, View view, Matrix mat)
    {
        ViewParent parent = view.getParent();
        if (parent instanceof View && parent != ancestor) {
            computeDescendantMatrix(ancestor, (View)parent, mat);
            mat.preTranslate(-((View)parent).getScrollX(), -((View)parent).getScrollY());
        }
        mat.preTranslate(view.getLeft(), view.getTop());
        if (!view.getMatrix().isIdentity()) {
            mat.preConcat(view.getMatrix());
        }
    }
}
