/*
 * Reads the elevation-overlay theme attributes, the surface colour and display density from a
 * Context once and keeps them in final fields; an attribute that does not resolve falls back to
 * false or colour 0.
 */
package app.layout;

import android.content.Context;

import vn.dornevio.game.R;

public final class ElevationOverlayConfig {
    /**
     * Math.round gives the long 5, narrowed to int.
     */
    public static final int DEFAULT_ELEVATION = (int) Math.round(5.1000000000000005);
    public final float density;
    public final int accentColor;
    public final int overlayColor;
    public final boolean elevationEnabled;
    public final int surfaceColor;

    public ElevationOverlayConfig(Context context) {
        boolean overlayEnabled = LauncherUtils.resolveBooleanAttr(context, R.attr.elevationOverlayEnabled, false);
        int overlayColorValue = FormatUtils.resolveColorAttr(R.attr.elevationOverlayColor, 0, context);
        int accentColorValue = FormatUtils.resolveColorAttr(R.attr.elevationOverlayAccentColor, 0, context);
        int surfaceColorValue = FormatUtils.resolveColorAttr(R.attr.colorSurface, 0, context);
        float densityValue = context.getResources().getDisplayMetrics().density;
        this.elevationEnabled = overlayEnabled;
        this.overlayColor = overlayColorValue;
        this.accentColor = accentColorValue;
        this.surfaceColor = surfaceColorValue;
        this.density = densityValue;
    }
}
