/*
 * Static helper that empties a `LongSparseArray` in place through its `clear` method.
 */
package app.layout;

import android.util.LongSparseArray;

public abstract class LongSparseArrayUtil {

    public static void clearLongSparseArray(LongSparseArray array) {
        array.clear();
    }
}
