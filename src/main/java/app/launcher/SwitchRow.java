/*
 * One settings row: a Switch whose text is the title, with an optional smaller, dimmer description
 * on the lines below it. Tapping anywhere on the row toggles it.
 */
package app.launcher;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.Switch;

import vn.dornevio.game.R;

public final class SwitchRow extends Switch {

    public SwitchRow(Context context, String title, String description, boolean checked) {
        super(context);
        // The title comes first; a description goes after a newline, and both spans cover the
        // range from that newline to the end of the text. For example, a 10-character title gives
        // from = 10, so only the second line is styled.
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        if (description != null) {
            int from = text.length();
            text.append('\n').append(description);
            // The size is 11 dp (the true flag means dip). It holds for the description alone,
            // while the title takes the 13.5 sp set below.
            text.setSpan(new AbsoluteSizeSpan(11, true), from, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(context.getColor(R.color.gn_dim)), from, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        setTextSize(13.5f);
        setTextColor(context.getColor(R.color.gn_ink));
        setTypeface(app.layout.LauncherUtils.font(context, R.font.montserrat_bold));
        setLineSpacing(app.layout.LauncherUtils.dpToPx(2, context), 1f);
        setSwitchPadding(app.layout.LauncherUtils.dpToPx(12, context));
        int padX = app.layout.LauncherUtils.dpToPx(10, context);
        int padY = app.layout.LauncherUtils.dpToPx(10, context);
        setPadding(padX, padY, padX, padY);
        setMinHeight(app.layout.LauncherUtils.dpToPx(52, context));
        // The checked state is set last, once all styling is in place. No listener can be attached
        // before the constructor returns, so this initial value triggers none.
        setChecked(checked);
    }
}
