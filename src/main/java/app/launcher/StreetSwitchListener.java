/*
 * The HD street mod switch. Street and snow exclude each other, so turning street on turns the
 * snow switch off (its own listener then updates the snow values).
 */
package app.launcher;

import android.widget.CompoundButton;

public final class StreetSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsDialog dialog;
    public final SwitchRow snowRow;

    public StreetSwitchListener(SettingsDialog dialog, SwitchRow snowRow) {
        this.dialog = dialog;
        this.snowRow = snowRow;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        dialog.modStreet = checked;
        if (checked && snowRow.isChecked()) {
            snowRow.setChecked(false);
        }
        dialog.refreshStatus();
    }
}
