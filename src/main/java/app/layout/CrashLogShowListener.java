package app.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dornevio.launcher.ui.MainActivity;

/**
 * Once the crash-log dialog shows, SAO CHÉP copies the compact text and CHÉP ĐẦY ĐỦ the full one;
 * the dialog stays open for the other button.
 */
public final class CrashLogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String compact;
    public final String full;

    public CrashLogShowListener(MainActivity activity, AlertDialog dialog, String compact, String full) {
        this.activity = activity;
        this.dialog = dialog;
        this.compact = compact;
        this.full = full;
    }

    @Override
    public final void onShow(DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                activity.copyCrashLog(compact, "\u0110\u00e3 sao ch\u00e9p b\u1ea3n g\u1ecdn. D\u00e1n v\u00e0o ticket g\u1eedi admin."));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                activity.copyCrashLog(full, "\u0110\u00e3 sao ch\u00e9p to\u00e0n b\u1ed9 log. D\u00e1n v\u00e0o ticket g\u1eedi admin."));
    }
}
