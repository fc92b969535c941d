/*
 * Editable factory that wraps new text in a SpannableEditable built with spannableClass when that
 * static field is set, and otherwise uses the platform default.
 */
package app.launcher;

import android.text.Editable;

public final class SpannableFactory extends Editable.Factory {
    public static Class spannableClass;
    public static volatile SpannableFactory instance;
    public static final Object lock = new Object();

    @Override
    public final Editable newEditable(CharSequence charSequence) {
        Class cls = spannableClass;
        if (cls != null) {
            return new SpannableEditable(cls, charSequence);
        }
        return super.newEditable(charSequence);
    }
}
