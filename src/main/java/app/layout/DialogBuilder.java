package app.layout;

import android.app.AlertDialog;
import android.content.Context;

/** Fills an android.app.AlertDialog from its params. */
public final class DialogBuilder {
    public final Context context;
    public final Object params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public final AlertDialog create() {
        DialogParams p = (DialogParams) params;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (p.titleText != null) builder.setTitle(p.titleText);
        if (p.messageText != null) builder.setMessage(p.messageText);
        if (p.contentView != null) builder.setView(p.contentView);
        if (p.positiveText != null) builder.setPositiveButton(p.positiveText, p.positiveListener);
        if (p.neutralText != null) builder.setNeutralButton(p.neutralText, null);
        if (p.negativeText != null) builder.setNegativeButton(p.negativeText, null);
        return builder.create();
    }
}
