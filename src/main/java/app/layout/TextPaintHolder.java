/*
 * Holds one TextPaint per instance, given text size 10 in an instance initializer that runs before
 * any constructor body.
 */
package app.layout;

import android.text.TextPaint;

public final class TextPaintHolder implements TextMetricsSource {
    public static final ThreadLocal sharedThreadLocal = new ThreadLocal();
    public final TextPaint textPaint;

    {
        TextPaint paint = new TextPaint();
        this.textPaint = paint;
        paint.setTextSize(10.0f);
    }
}
