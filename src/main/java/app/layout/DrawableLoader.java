/*
 * Loads a drawable resource through Context.getDrawable, using the context's current theme.
 */
package app.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableLoader {
    public static Drawable load(Context context, int drawableRes) {
        return context.getDrawable(drawableRes);
    }
}
