/*
 * A tap on one of the settings dialog's rail tabs shows the section with that index.
 */
package app.launcher;

import android.view.View;

public final class NavClickListener implements View.OnClickListener {
    public final SettingsDialog dialog;
    public final int section;

    public NavClickListener(SettingsDialog dialog, int section) {
        this.dialog = dialog;
        this.section = section;
    }

    @Override
    public final void onClick(View view) {
        dialog.selectSection(section);
    }
}
