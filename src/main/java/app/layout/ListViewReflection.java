/*
 * Looks up three non-public list-selection methods of AbsListView and AdapterView once, during
 * class initialisation, and makes them accessible for reflective calls. available is true only
 * when all three are found. Otherwise some or all of the Method fields are null, so callers must
 * check available before invoking them.
 */
package app.layout;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.lang.reflect.Method;

public abstract class ListViewReflection {
    public static final Method setSelectedPositionIntMethod;
    public static final Method setNextSelectedPositionIntMethod;
    public static final Method positionSelectorMethod;

    public static final boolean available;

    static {
        boolean found = false;
        Method positionSelector = null;
        Method setSelectedPositionInt = null;
        Method setNextSelectedPositionInt = null;
        // Lookups stop at the first missing method, so later fields stay null while earlier ones
        // may already be set.
        try {
            positionSelector = AbsListView.class.getDeclaredMethod(
                "positionSelector",
                new Class[]{ int.class, View.class, boolean.class, float.class, float.class });
            positionSelector.setAccessible(true);

            setSelectedPositionInt = AdapterView.class.getDeclaredMethod(
                "setSelectedPositionInt", new Class[]{ int.class });
            setSelectedPositionInt.setAccessible(true);

            setNextSelectedPositionInt = AdapterView.class.getDeclaredMethod(
                "setNextSelectedPositionInt", new Class[]{ int.class });
            setNextSelectedPositionInt.setAccessible(true);

            found = true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        positionSelectorMethod = positionSelector;
        setSelectedPositionIntMethod = setSelectedPositionInt;
        setNextSelectedPositionIntMethod = setNextSelectedPositionInt;
        available = found;
    }
}
