package app.layout;

public abstract class ThemeUtils {

    /**
     * Only logs when the attribute at index 117 is absent; the view keeps working.
     */
    public static void checkAppCompatTheme(android.view.View v, android.content.Context context) {
        android.content.res.TypedArray a = context.obtainStyledAttributes(StyleableAttrs.appCompatTheme);
        try {
            if (!a.hasValue(117)) {
                android.util.Log.e("ThemeUtils", "View " + java.lang.String.valueOf(v.getClass()) + " is an AppCompat widget that can only be used with a Theme.AppCompat theme (or descendant).");
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Each thread gets its own reusable TypedValue, so one is not allocated on every call.
     */
    public static final java.lang.ThreadLocal typedValueCache = new java.lang.ThreadLocal();
    public static final int[] disabledStateSet = {-android.R.attr.state_enabled};
    public static final int[] focusedStateSet = {android.R.attr.state_focused};
    public static final int[] pressedStateSet = {android.R.attr.state_pressed};
    public static final int[] checkedStateSet = {android.R.attr.state_checked};
    public static final int[] emptyStateSet = new int[0];
    /**
     * Shared one-element attribute array, overwritten by resolveColor and resolveColorStateList
     * before each lookup.
     */
    public static final int[] scratchStateSet = new int[1];

    /**
     * Resolves the color of the given theme attribute for the disabled state.
     *
     * @param context the context to use when resolving the color
     * @param colorId the ID of the theme attribute to resolve
     * @return the color for the disabled state
     */
    public static int resolveDisabledColor(android.content.Context context, int colorId) {
        android.content.res.ColorStateList baseColor = resolveColorStateList(context, colorId);
        // A stateful list already defines a disabled color. Otherwise the color is derived by
        // scaling its alpha.
        if (baseColor != null && baseColor.isStateful()) {
            return baseColor.getColorForState(disabledStateSet, baseColor.getDefaultColor());
        }
        android.util.TypedValue tv = (android.util.TypedValue)(typedValueCache.get());
        if (tv == null) {
            tv = new android.util.TypedValue();
            typedValueCache.set(tv);
        }

        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
        float disabledAlpha = tv.getFloat();
        int baseColorInt = resolveColor(context, colorId);

        // For example, alpha 255 with disabledAlpha 0.5 gives round(127.5) = 128.
        return ColorBlend.withAlpha(baseColorInt, java.lang.Math.round(android.graphics.Color.alpha(baseColorInt) * disabledAlpha));
    }

    public static int resolveColor(android.content.Context context, int colorId) {
        android.content.res.TypedArray ta;
        scratchStateSet[0] = colorId;
        ta = context.obtainStyledAttributes(null, scratchStateSet);
        try {
            // A missing attribute yields 0, which is fully transparent.
            return ta.getColor(0, 0);
        } finally {
            ta.recycle();
        }
    }

    /**
     * Retrieves a color state list from the specified context.
     * <p>
     * The list may be from a color resource or may just be a single color.
     *
     * @param context the source context
     * @param attr    the attribute to retrieve from the context's theme
     * @return the requested color state list, or {@code null} if not present
     */
    public static android.content.res.ColorStateList resolveColorStateList(android.content.Context context, int attr) {
        android.content.res.TypedArray ta;
        scratchStateSet[0] = attr;
        ta = context.obtainStyledAttributes(null, scratchStateSet);
        try {
            // A referenced color resource is loaded first. If that gives nothing, the TypedArray's
            // own list is used, which is null when the attribute is absent.
            if (ta.hasValue(0)) {
                final int resId = ta.getResourceId(0, 0);
                if (resId != 0) {
                    final android.content.res.ColorStateList stateList = LauncherUtils.loadColorStateList(context, resId);
                    if (stateList != null) {
                        return stateList;
                    }
                }
            }
            return ta.getColorStateList(0);
        } finally {
            ta.recycle();
        }
    }

}
