/*
 * Static helper that returns the type of attribute i in a TypedArray.
 */
package app.launcher;

import android.content.res.TypedArray;

public abstract class TypedArrayCompat {
    public static int getType(TypedArray typedArray, int i) {
        return typedArray.getType(i);
    }
}
