/*
 * The 3D-resolution slider: its position (0-6) is the dialog's renderScaleIndex. Each move reruns
 * the label task that shows the matching percentage and refreshes the status line.
 */
package app.launcher;

import android.widget.SeekBar;

public final class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsDialog dialog;
    public final Runnable labelTask;

    public ScaleSeekListener(SettingsDialog dialog, Runnable labelTask) {
        this.dialog = dialog;
        this.labelTask = labelTask;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        dialog.renderScaleIndex = progress;
        labelTask.run();
        dialog.refreshStatus();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
