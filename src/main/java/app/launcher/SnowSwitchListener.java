/*
 * The snow mod switch. Turning snow on turns the HD street switch off, and the snow-fall row is
 * enabled only while snow is on (dimmed to 0.45 otherwise, as the dialog builds it).
 */
package app.launcher;

import android.widget.CompoundButton;

public final class SnowSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsDialog dialog;
    public final SwitchRow streetRow;
    public final SwitchRow snowFallRow;

    public SnowSwitchListener(SettingsDialog dialog, SwitchRow streetRow, SwitchRow snowFallRow) {
        this.dialog = dialog;
        this.streetRow = streetRow;
        this.snowFallRow = snowFallRow;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        dialog.modSnow = checked;
        if (checked && streetRow.isChecked()) {
            streetRow.setChecked(false);
        }
        snowFallRow.setEnabled(checked);
        snowFallRow.setAlpha(checked ? 1f : 0.45f);
        dialog.refreshStatus();
    }
}
