package app.layout;

/**
 * One on-screen control of the game's touch layout. Positions and sizes are fractions of the
 * screen: x and y are the centre, width and height the half extents before scaling.
 */
public final class ControlItem {
    /** Mode the control belongs to: "foot", "car" or "air". */
    public final String mode;
    public final String key;
    public final String label;
    /** The section and name a "def" line of controls_defaults.ini gives for this control. */
    public final String id;
    public final String section;
    public int iconRes;
    /** Default centre and half width on the game's 640x448 grid. */
    public final float rawX, rawY, rawWidth;

    public float x, y, width, height;
    public float defaultX, defaultY;
    /** Centre the hotspot group was laid out around; its hotspots are drawn relative to it. */
    public float originX, originY;
    /** Position read from controls.ini, put back after every fit while customPosition is set. */
    public float customX, customY;
    public float scale = 1f;
    public int offset;
    public boolean customPosition;
    /** Covers the key bar's hotspots instead of showing one button. */
    public boolean spansHotspots;
    /** Button opacity in percent; 0 or less uses the layout's opacity. */
    public int opacity;
    public boolean excluded;

    public ControlItem(String mode, String key, String label, float rawX, float rawY, float rawWidth) {
        this.mode = mode;
        this.key = key;
        this.label = label;
        this.id = mode;
        this.section = key;
        this.rawX = rawX;
        this.rawY = rawY;
        this.rawWidth = rawWidth;
    }

    public float centerX() {
        return x;
    }

    public float centerY() {
        return y;
    }

    public float halfWidth() {
        return width * scale;
    }

    public float halfHeight() {
        return height * scale;
    }

    public boolean isJoystick() {
        return "stick".equals(key);
    }

    /** True while the control has neither been moved nor resized. */
    public boolean isDefault() {
        return !customPosition && scale == 1f;
    }

    public boolean isExcluded() {
        return excluded;
    }
}
