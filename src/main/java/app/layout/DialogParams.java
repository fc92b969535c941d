package app.layout;

import android.content.DialogInterface;
import android.view.View;

/** What DialogBuilder puts into its dialog; null texts leave that part out. */
public final class DialogParams {
    public CharSequence titleText;
    public CharSequence messageText;
    public View contentView;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence neutralText;
    public CharSequence negativeText;
}
