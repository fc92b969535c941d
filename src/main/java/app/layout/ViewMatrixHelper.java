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
     * Recurses up to el first, so ancestor offsets come before this view's. mat is pre-multiplied,
     * not reset, so it must start as the identity.
     */
    public static void computeDescendantMatrix(TextInputLayout
            el, View is, Matrix mat)
    {
        ViewParent ip = is.getParent();
        if (ip instanceof View && ip != el) {
            computeDescendantMatrix(el, (View)ip, mat);
            mat.preTranslate(-((View)ip).getScrollX(), -((View)ip).getScrollY());
        }
        mat.preTranslate(is.getLeft(), is.getTop());
        if (!is.getMatrix().isIdentity()) {
            mat.preConcat(is.getMatrix());
        }
    }
}
