package app.layout;

import android.content.DialogInterface;
import android.view.View;

/** What a dialog made by DialogBuilder shows; unset texts leave their part out. */
public final class DialogParams {
    public CharSequence titleText;
    public CharSequence messageText;
    public View contentView;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public CharSequence neutralText;
}
