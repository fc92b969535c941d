/*
 * Shows connection state as a horizontal pill holding a round dot and a one-line label. The
 * constructor builds it in the pending look: muted dot with no ring, dim text. `setStatus` later
 * recolours the dot, adds or removes a translucent ring and swaps the text colour and text.
 */
package app.layout;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.dornevio.game.R;

public final class ConnectionStatusView extends LinearLayout {
    public final TextView statusText;
    /**
     * Kept as a field so `setStatus` can recolour the dot in place without rebuilding the dot
     * view.
     */
    public final GradientDrawable dotDrawable = new GradientDrawable();

    public ConnectionStatusView(BaseActivity activity) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.gn_pill);
        // Horizontal padding is uneven: 13dp on the left and 15dp on the right, with 6dp top and
        // bottom.
        setPadding(LauncherUtils.dpToPx(13f, activity), LauncherUtils.dpToPx(6f, activity),
                LauncherUtils.dpToPx(15f, activity), LauncherUtils.dpToPx(6f, activity));

        View dot = new View(activity);
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(activity.getColor(R.color.gn_muted));
        dot.setBackground(dotDrawable);
        addView(dot, new LayoutParams(LauncherUtils.dpToPx(8f, activity), LauncherUtils.dpToPx(8f, activity)));

        // Starts with the connecting message; the label uses 11 on small screens and 12 otherwise.
        statusText = LauncherUtils.createSingleLineLabel(activity, "Đang kết nối…",
                LauncherUtils.isSmallScreen(activity) ? 11f : 12f, R.color.gn_dim, R.font.montserrat_medium);
        LayoutParams labelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The 9dp left margin is the gap between the dot and the text.
        labelParams.leftMargin = LauncherUtils.dpToPx(9f, activity);
        addView(statusText, labelParams);
    }

    /** Positive level means connected, negative means failed, zero means pending. */
    public final void setStatus(int level, String text) {
        Context context = getContext();
        // Example: level 1 gives green, level -2 gives red, level 0 gives muted.
        int color = context.getColor(
                level > 0 ? R.color.gn_green : (level < 0 ? R.color.gn_red
                        : R.color.gn_muted));
        dotDrawable.setColor(color);
        // Nonzero levels get a 3dp ring with alpha 0x33 (about 20%), green-tinted when connected
        // and red-tinted when failed. At level 0 the red colour is passed, but the width is 0, so
        // no ring shows.
        dotDrawable.setStroke(level == 0 ? 0 : LauncherUtils.dpToPx(3f, context),
                level > 0 ? 0x332BD46B : 0x33FF5A4F);
        // Only the connected state uses the ink colour; failed and pending both stay dim.
        statusText.setTextColor(context.getColor(level > 0 ? R.color.gn_ink : R.color.gn_dim));
        LauncherUtils.setTextIfChanged(statusText, text);
    }
}
