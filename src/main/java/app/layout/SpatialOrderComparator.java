/*
 * Compares two positioned items by copying their bounds into two Rect fields that every call
 * reuses, so each comparison overwrites the previous one's rectangles.
 */
package app.layout;

import android.graphics.Rect;

import java.util.Comparator;

// 依次按上边、左边（reversed 时从右往左）、下边、右边比较两项的边界。
public final class SpatialOrderComparator implements Comparator {
    public final boolean reversed;
    public final FocusHost host;
    public final Rect firstRect = new Rect();
    public final Rect secondRect = new Rect();

    public SpatialOrderComparator(FocusHost host, boolean reversed) {
        this.reversed = reversed;
        this.host = host;
    }

    @Override
    public int compare(Object o1, Object o2) {
        PositionedItem first = (PositionedItem) o1;
        Rect firstRect = this.firstRect;
        first.copyBoundsTo(firstRect);
        PositionedItem second = (PositionedItem) o2;
        Rect secondRect = this.secondRect;
        second.copyBoundsTo(secondRect);
        // Top and bottom always sort ascending, while reversed flips only the left and right
        // tests.
        if (firstRect.top < secondRect.top) {
            return -1;
        }
        if (firstRect.top <= secondRect.top) {
            if (firstRect.left < secondRect.left) {
                // With equal tops, lefts of 10 and 50 return 1 when reversed, so the item further
                // right comes first.
                return reversed ? 1 : -1;
            }
            if (firstRect.left <= secondRect.left) {
                if (firstRect.bottom < secondRect.bottom) {
                    return -1;
                }
                if (firstRect.bottom <= secondRect.bottom) {
                    if (firstRect.right < secondRect.right) {
                        return reversed ? 1 : -1;
                    }
                    if (firstRect.right <= secondRect.right) {
                        // Identical bounds compare equal.
                        return 0;
                    }
                    if (reversed) {
                        return -1;
                    }
                }
            } else if (reversed) {
                return -1;
            }
        }
        return 1;
    }
}
