/*
 * A horizontal RadioGroup drawn as a segmented control: equal-width options on a dark track, the
 * checked one filled green. Each option carries the value it stands for as its tag (a String or an
 * Integer), which the listeners read back from the checked button.
 */
package app.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import vn.dornevio.game.R;

public final class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackground(app.layout.LauncherUtils.createRoundedDrawable(context.getColor(R.color.gn_glass_field), 10, context));
        int pad = app.layout.LauncherUtils.dpToPx(3, context);
        setPadding(pad, pad, pad, pad);
    }

    /** Adds an option with a fresh view id and returns it, so the caller can check it by id. */
    public View addOption(Object tag, String label) {
        Context context = getContext();
        RadioButton option = new RadioButton(context);
        option.setId(View.generateViewId());
        option.setTag(tag);
        option.setText(label);
        option.setButtonDrawable(null);
        option.setGravity(Gravity.CENTER);
        option.setTextSize(12f);
        option.setTypeface(app.layout.LauncherUtils.font(context, R.font.montserrat_bold));
        option.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{
                context.getColor(R.color.gn_on_green), context.getColor(R.color.gn_dim)}));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_checked},
                app.layout.LauncherUtils.createRoundedDrawable(context.getColor(R.color.gn_green), 8, context));
        option.setBackground(background);
        int padX = app.layout.LauncherUtils.dpToPx(6, context);
        option.setPadding(padX, 0, padX, 0);
        option.setMinHeight(app.layout.LauncherUtils.dpToPx(40, context));
        addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return option;
    }
}
