/*
 * Creates views by name. Fixed factory methods build the app's own text, button, check box, edit
 * text and autocomplete widgets, and createView loads any other View class through reflection.
 * Constructors found by reflection are kept in a static cache shared by every instance.
 */
package app.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Constructor;

import vn.dornevio.game.R;

public class ViewInflater {
    public static final Class[]                 CONSTRUCTOR_SIGNATURE = new Class[] {
            Context.class, AttributeSet.class
    };
    public static final int[]                   ONCLICK_ATTRS         = new int[] {
            android.R.attr.onClick
    };
    public static final int[]                   ACCESSIBILITY_HEADING_ATTRS  = new int[] {
            android.R.attr.accessibilityHeading
    };
    public static final int[]                   PANE_TITLE_ATTRS      = new int[] {
            android.R.attr.accessibilityPaneTitle
    };
    public static final int[]                   SCREEN_READER_FOCUSABLE_ATTRS = new int[] {
            android.R.attr.screenReaderFocusable
    };
    public static final String[]                WIDGET_PREFIXES       = new String[] {
            "android.widget.", "android.view.", "android.webkit."
    };
    public static final ConstructorCache        CONSTRUCTOR_CACHE     = new ConstructorCache();
    /**
     * Passed unchanged to each reflective constructor call. createView never fills it, so its two
     * slots must already hold the intended Context and AttributeSet.
     */
    public final Object[]                       constructorArgs       = new Object[2];

    public AppTextView createTextView(Context context, AttributeSet attrs) {
        return new AppTextView(context, attrs);
    }

    public AppButton createButton(Context context, AttributeSet attrs) {
        return new AppButton(context, attrs, R.attr.buttonStyle);
    }

    public AppCheckBox createCheckBox(Context context, AttributeSet attrs) {
        return new AppCheckBox(context, attrs, R.attr.checkboxStyle);
    }

    public AppEditText createEditText(Context context, AttributeSet attrs) {
        return new AppEditText(context, attrs);
    }

    public AppAutoComplete createAutoComplete(Context context, AttributeSet attrs) {
        return new AppAutoComplete(context, attrs);
    }

    public final View createView(Context context, String name, String prefix) {
        // The cache is keyed by the bare name, so the prefix only matters on the first lookup of a
        // given name. For example, Button with prefix android.widget. is cached under Button.
        ConstructorCache cache = CONSTRUCTOR_CACHE;
        Constructor constructor = (Constructor) cache.getOrDefault(name, null);
        try {
            if (constructor == null) {
                String fullName = prefix != null ? prefix.concat(name) : name;
                ClassLoader loader = context.getClassLoader();
                // The class is loaded without running its static initializer, and it must be a
                // View subclass with a constructor taking Context and AttributeSet.
                constructor = Class.forName(fullName, false, loader).asSubclass(View.class)
                        .getConstructor(CONSTRUCTOR_SIGNATURE);
                cache.put(name, constructor);
            }
            constructor.setAccessible(true);
            return (View) constructor.newInstance(constructorArgs);
        }
        catch (Exception e) {
            return null;
        }
    }

}
