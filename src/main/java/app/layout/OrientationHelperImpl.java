/*
 * Supplies the axis-dependent measurements and offsets that OrientationHelper needs, choosing
 * horizontal or vertical quantities from orientation on every call. Child measurements add the
 * view's insets Rect from InsetLayoutParams and its margins to its position or measured size.
 * Container values come from fields and methods of the layout manager given to the constructor.
 * getViewStartInset and getViewEndInset share the inherited tmpRect, which H fills before one side
 * is read. Every method repeats the same switch, so any orientation value other than 0 behaves as
 * vertical everywhere.
 */
package app.layout;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

// Orientation 0 measures along the horizontal axis, any other value along the vertical one.
public final class OrientationHelperImpl extends OrientationHelper {
    public final int orientation;

    /**
     * The superclass keeps the manager as layoutManager and every method casts it back to k, so
     * passing any other type makes each call throw ClassCastException.
     */
    public OrientationHelperImpl(androidx.recyclerview.widget.k layoutManager, int orientation) {
        super(layoutManager);
        this.orientation = orientation;
    }

    /**
     * The far edge with decoration: right (or bottom) plus that side's inset plus its margin, e.g.
     * right 300, inset 4, margin 8 gives 312.
     */
    @Override
    public final int getDecoratedEnd(View view) {
        switch(orientation) {
            case 0:
                // Every child must carry InsetLayoutParams, because the cast throws for plain
                // MarginLayoutParams.
                ViewGroup.MarginLayoutParams horizontalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                int right = view.getRight();
                InsetLayoutParams horizontalInsetLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                Rect horizontalRect = horizontalInsetLayoutParams.insets;
                return right + horizontalRect.right + horizontalLayoutParams.rightMargin;
            default:
                ViewGroup.MarginLayoutParams verticalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                int bottom = view.getBottom();
                InsetLayoutParams verticalInsetLayoutParams = ((InsetLayoutParams) view.getLayoutParams());
                Rect verticalRect = verticalInsetLayoutParams.insets;
                return bottom + verticalRect.bottom + verticalLayoutParams.bottomMargin;
        }
    }

    /**
     * The full extent along the axis, e.g. measured width 100, insets 2 and 2, margins 5 and 5
     * give 114; it uses the measured size, so it works before the view is laid out.
     */
    @Override
    public final int getDecoratedMeasurement(View view) {
        switch(orientation) {
            case 0:
                ViewGroup.MarginLayoutParams horizontalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                Rect horizontalRect = ((InsetLayoutParams) view.getLayoutParams()).insets;
                int width = view.getMeasuredWidth();
                return width + horizontalRect.left + horizontalRect.right + horizontalLayoutParams.leftMargin + horizontalLayoutParams.rightMargin;
            default:
                ViewGroup.MarginLayoutParams verticalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                Rect verticalLayoutParamsRect = ((InsetLayoutParams) view.getLayoutParams()).insets;
                int height = view.getMeasuredHeight();
                return height + verticalLayoutParamsRect.top + verticalLayoutParamsRect.bottom + verticalLayoutParams.topMargin + verticalLayoutParams.bottomMargin;
        }
    }

    /**
     * The same sum on the cross axis: measured height when horizontal, measured width when
     * vertical.
     */
    @Override
    public final int getDecoratedMeasurementInOther(View view) {
        switch(orientation) {
            case 0:
                ViewGroup.MarginLayoutParams horizontalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                Rect horizontalRect = ((InsetLayoutParams) view.getLayoutParams()).insets;
                int height = view.getMeasuredHeight();
                return height + horizontalRect.top + horizontalRect.bottom + horizontalLayoutParams.topMargin + horizontalLayoutParams.bottomMargin;
            default:
                ViewGroup.MarginLayoutParams verticalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                Rect verticalLayoutParamsRect = ((InsetLayoutParams) view.getLayoutParams()).insets;
                int width = view.getMeasuredWidth();
                return width + verticalLayoutParamsRect.left + verticalLayoutParamsRect.right + verticalLayoutParams.leftMargin + verticalLayoutParams.rightMargin;
        }
    }

    /**
     * The mirror of getDecoratedEnd, subtracting the start inset and margin: left 50, inset 4,
     * margin 8 gives 38, and the result may be negative.
     */
    @Override
    public final int getDecoratedStart(View view) {
        switch(orientation) {
            case 0:
                ViewGroup.MarginLayoutParams horizontalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                int left = view.getLeft();
                InsetLayoutParams horizontalInsetLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                Rect horizontalRect = horizontalInsetLayoutParams.insets;
                return (left - horizontalRect.left) - horizontalLayoutParams.leftMargin;
            default:
                ViewGroup.MarginLayoutParams verticalLayoutParams = (InsetLayoutParams) view.getLayoutParams();
                ((androidx.recyclerview.widget.k) layoutManager).getClass();
                int top = view.getTop();
                InsetLayoutParams verticalLayoutParamsInstance =  ((InsetLayoutParams) view.getLayoutParams());
                Rect verticalRect = verticalLayoutParamsInstance.insets;
                return (top - verticalRect.top) - verticalLayoutParams.topMargin;
        }
    }

    /**
     * Returns field n for horizontal and o for vertical; getTotalSpace and getSpaceAfterPadding
     * subtract from the same fields, so changes must keep all three paired.
     */
    @Override
    public final int getEnd() {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return horizontalLayoutManager.n;
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return verticalLayoutManager.o;
        }
    }

    /**
     * Subtracts the same C() or A() that getStartAfterPadding returns, so this always equals
     * getEnd minus getStartAfterPadding.
     */
    @Override
    public final int getTotalSpace() {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return horizontalLayoutManager.n - horizontalLayoutManager.C();
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return verticalLayoutManager.o - verticalLayoutManager.A();
        }
    }

    @Override
    public final int getStartAfterPadding() {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return horizontalLayoutManager.C();
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return verticalLayoutManager.A();
        }
    }

    /**
     * Reads l when horizontal and m when vertical, while getLayoutEnd reads them the other way
     * round, so the two always return the same pair swapped.
     */
    @Override
    public final int getLayoutStart() {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return horizontalLayoutManager.l;
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return verticalLayoutManager.m;
        }
    }

    @Override
    public final int getLayoutEnd() {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return horizontalLayoutManager.m;
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return verticalLayoutManager.l;
        }
    }

    /**
     * B() when horizontal, D() when vertical; getSpaceAfterPadding subtracts this together with
     * the start value.
     */
    @Override
    public final int getEndPadding() {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return horizontalLayoutManager.B();
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return verticalLayoutManager.D();
        }
    }

    /**
     * The end coordinate minus both the end and start values, e.g. n 1080 with B() 16 and C() 16
     * gives 1048.
     */
    @Override
    public final int getSpaceAfterPadding() {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return horizontalLayoutManager.n - horizontalLayoutManager.B() - horizontalLayoutManager.C();
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                return verticalLayoutManager.o - verticalLayoutManager.D() - verticalLayoutManager.A();
        }
    }

    /**
     * H overwrites the shared tmpRect for this view and only right or bottom is read, straight
     * away, because the next call reuses the same rect.
     */
    @Override
    public final int getViewEndInset(View view) {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                Rect horizontalRect = (Rect) tmpRect;
                horizontalLayoutManager.H(view, horizontalRect);
                return horizontalRect.right;
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                Rect verticalRect = (Rect) tmpRect;
                verticalLayoutManager.H(view, verticalRect);
                return verticalRect.bottom;
        }
    }

    /**
     * Same as getViewEndInset, but reads left or top once H has filled tmpRect.
     */
    @Override
    public final int getViewStartInset(View view) {
        switch(orientation) {
            case 0:
                androidx.recyclerview.widget.k horizontalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                Rect horizontalRect = (Rect) tmpRect;
                horizontalLayoutManager.H(view, horizontalRect);
                return horizontalRect.left;
            default:
                androidx.recyclerview.widget.k verticalLayoutManager = (androidx.recyclerview.widget.k) layoutManager;
                Rect verticalRect = (Rect) tmpRect;
                verticalLayoutManager.H(view, verticalRect);
                return verticalRect.top;
        }
    }

    /**
     * Forwards amount unchanged, sign included, to L when horizontal and M when vertical.
     */
    @Override
    public final void offsetChildren(int amount) {
        switch(orientation) {
            case 0:
                ((androidx.recyclerview.widget.k) layoutManager).L(amount);
                break;
            default:
                ((androidx.recyclerview.widget.k) layoutManager).M(amount);
                break;
        }
    }
}
