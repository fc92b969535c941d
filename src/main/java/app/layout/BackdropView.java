package app.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** The full-screen backdrop image behind every launcher screen (LauncherUtils.createBackdropView). */
public final class BackdropView extends ImageView {
    public BackdropView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Shows the decoded backdrop, fading it in over 500 ms when animate is true. */
    public void setBitmap(Bitmap bitmap, boolean animate) {
        setImageBitmap(bitmap);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(500L).start();
        }
    }
}
