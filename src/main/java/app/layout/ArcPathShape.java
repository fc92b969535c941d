/*
 * Appends an arc, taken from a bounding box with `startAngle` and `sweepAngle`, to a path whose
 * points are in transformed space. The path is moved into the box's own space, the arc is added
 * there, and the path is moved back.
 */
package app.layout;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public final class ArcPathShape extends PathStep {

    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public float startAngle;

    public float sweepAngle;

    /**
     * One rectangle is shared by every instance; its contents are only meaningful between `set`
     * and `arcTo`.
     */
    public static final RectF TEMP_RECT = new RectF();

    public ArcPathShape(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Draws the arc in local coordinates, then maps the path back through the transform. */
    @Override
    public final void applyToPath(Matrix transform, Path path) {
        Matrix inverse = this.matrix;
        // Overwrites the inherited `matrix` with the inverse on every call.
        transform.invert(inverse);
        path.transform(inverse);

        RectF rect = TEMP_RECT;
        rect.set(left, top, right, bottom);
        // With `forceMoveTo` false, the arc is joined to the path's current point by a line
        // instead of starting a new contour.
        path.arcTo(rect, startAngle, sweepAngle, false);

        path.transform(transform);
    }
}
