package app.layout;

import android.content.DialogInterface;

import com.dornevio.launcher.ui.ControlsEditorActivity;

/** "BỎ THAY ĐỔI" in the editor's discard dialog: leaves without saving. */
public final class DiscardListener implements DialogInterface.OnClickListener {
    public final ControlsEditorActivity activity;
    public final int kind;

    public DiscardListener(ControlsEditorActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
