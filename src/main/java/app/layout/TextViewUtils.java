/*
 * Static helpers over TextView that set the text locale and read or set compound drawables by
 * start and end rather than left and right; setting uses each drawable's intrinsic bounds.
 */
package app.layout;

import android.widget.TextView;

public abstract class TextViewUtils {

    public static void setTextLocale(TextView textView, java.util.Locale locale) {
        textView.setTextLocale(locale);
    }

	public static android.graphics.drawable.Drawable[] getCompoundDrawables(TextView textView) {
		return textView.getCompoundDrawablesRelative();
	}

	public static void setCompoundDrawables(TextView textView, android.graphics.drawable.Drawable start, android.graphics.drawable.Drawable top, android.graphics.drawable.Drawable end, android.graphics.drawable.Drawable bottom) {
		textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
	}

}
