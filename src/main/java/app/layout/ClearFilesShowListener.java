package app.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.dornevio.launcher.ui.MainActivity;

/**
 * Once the foreign-files dialog shows, its delete button no longer closes it: a tap disables both
 * buttons and deletes the listed files in the background (BackgroundTask2 8), whose UI half (9)
 * closes the dialog. Cancelling it (HỦY or back) stops the launch timer.
 */
public final class ClearFilesShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final AnimationHolder scan;

    public ClearFilesShowListener(MainActivity activity, AlertDialog dialog, AnimationHolder scan) {
        this.activity = activity;
        this.dialog = dialog;
        this.scan = scan;
    }

    @Override
    public void onShow(DialogInterface shown) {
        Button delete = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        delete.setOnClickListener(v -> {
            delete.setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            activity.launchExecutor.execute(new BackgroundTask2(activity, scan, dialog, 8));
        });
        dialog.setOnCancelListener(d -> activity.cancelVerifyTimer());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.cancel());
    }
}
