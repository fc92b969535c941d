/*
 * The dialog's outlined secondary button (ĐÓNG, TÙY CHỈNH ĐIỀU KHIỂN, LOG CRASH, CẬP NHẬT
 * LAUNCHER): single-line bold caps on the gn_btn_secondary background, without the raised shadow.
 */
package app.launcher;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import vn.dornevio.game.R;

public final class SecondaryButton extends Button {

    public SecondaryButton(Context context, String text) {
        super(context);
        setText(text);
        setAllCaps(false);
        setTextSize(13f);
        setLetterSpacing(0.08f);
        setTypeface(app.layout.LauncherUtils.font(context, R.font.montserrat_bold));
        setTextColor(context.getColor(R.color.gn_ink));
        setBackgroundResource(R.drawable.gn_btn_secondary);
        setStateListAnimator(null);
        setElevation(0f);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setMinHeight(0);
        setMinimumHeight(0);
        int pad = app.layout.LauncherUtils.dpToPx(18, context);
        setPadding(pad, 0, pad, 0);
    }
}
