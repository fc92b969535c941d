/*
 * The graphics quality group: stores the checked option's id ("auto", "low", ...) as the dialog's
 * graphicsPreset, runs the note task so the note describes the new choice, then refreshes the
 * status line.
 */
package app.launcher;

import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class GraphicsChoiceListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsDialog dialog;
    public final Runnable noteTask;

    public GraphicsChoiceListener(SettingsDialog dialog, Runnable noteTask) {
        this.dialog = dialog;
        this.noteTask = noteTask;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton option = group.findViewById(checkedId);
        // -1 (nothing checked) finds no button and keeps the working value.
        if (option != null) {
            dialog.graphicsPreset = (String) option.getTag();
            noteTask.run();
            dialog.refreshStatus();
        }
    }
}
