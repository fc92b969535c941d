/*
 * Collects dialog settings in a DialogParams and turns them into an Android AlertDialog in one
 * create call.
 */
package app.layout;

import android.app.AlertDialog;
import android.content.Context;

/** Fill params, then create() builds the alert dialog; buttons without a listener just close it. */
public final class DialogBuilder {
    public final Context context;
    /**
     * One params object per builder, read only when create runs, so fields changed after create do
     * not reach the built dialog.
     */
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (params.titleText != null) builder.setTitle(params.titleText);
        if (params.messageText != null) builder.setMessage(params.messageText);
        if (params.contentView != null) builder.setView(params.contentView);
        if (params.positiveText != null) builder.setPositiveButton(params.positiveText, params.positiveListener);
        // Negative and neutral get a null listener, so a tap only dismisses; CrashLogShowListener
        // later replaces the neutral handler to keep its dialog open.
        if (params.negativeText != null) builder.setNegativeButton(params.negativeText, null);
        if (params.neutralText != null) builder.setNeutralButton(params.neutralText, null);
        // The dialog is built but not shown; the caller still calls show.
        return builder.create();
    }
}
