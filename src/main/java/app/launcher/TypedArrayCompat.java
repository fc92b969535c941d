/*
 * Static helper that returns the type of the attribute at index in a TypedArray.
 */
package app.launcher;

import android.content.res.TypedArray;

public abstract class TypedArrayCompat {
    public static int getType(TypedArray typedArray, int index) {
        return typedArray.getType(index);
    }
}
