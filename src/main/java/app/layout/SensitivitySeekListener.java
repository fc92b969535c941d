package app.layout;

import android.widget.SeekBar;

import com.dornevio.launcher.ui.ControlsEditorActivity;

/**
 * The editor's "ĐỘ RÕ NÚT" slider: progress 0..70 is an opacity of 30..100 %, for the selected
 * rotor in flight mode, else for the whole layout.
 */
public final class SensitivitySeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final ControlsEditorActivity activity;

    public SensitivitySeekListener(int kind, ControlsEditorActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // refreshControls sets the progress too; only the user's moves change the layout.
        if (!fromUser) return;
        ControlItem selected = activity.previewView.selected;
        if ("air".equals(activity.mode)) {
            if (selected == null) return;
            selected.opacity = progress + 30;
        } else {
            activity.settings.opacity = progress + 30;
        }
        activity.markChanged();
        activity.previewView.invalidate();
        activity.refreshControls();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
