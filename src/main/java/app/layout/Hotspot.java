package app.layout;

/** One key of the game's key bar: label, centre and half extents as fractions of the screen. */
public final class Hotspot {
    public final String label;
    public final float centerX, centerY, halfWidth, halfHeight;

    public Hotspot(String label, float centerX, float centerY, float halfWidth, float halfHeight) {
        this.label = label;
        this.centerX = centerX;
        this.centerY = centerY;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
    }
}
