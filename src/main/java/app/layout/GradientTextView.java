/*
 * Paints a TextView's text with a green linear gradient sized to the view, and rebuilds the shader
 * whenever the width or height changes.
 */
package app.layout;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

public final class GradientTextView extends TextView {
    public GradientTextView(Context context) {
        super(context);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            final int[] colors = new int[]{
                0xFF5BF08F, // light green (left)
                0xFF2BD46B, // green (mid)
                0xFFB6FFD0, // pale mint (mid)
                0xFF2BD46B, // green (right)
            };
            // The gradient ends at (w, 0.12·h), so it runs almost horizontally. For a 200×50 view
            // the end point is (200, 6); CLAMP repeats the edge colors beyond it.
            getPaint().setShader(new LinearGradient(0, 0, w, h * 0.12f,
                colors,
                new float[]{0f, 0.4f, 0.6f, 1f},
                Shader.TileMode.CLAMP));
            invalidate();
        }
    }
}
