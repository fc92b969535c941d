/*
 * Handles a radio group's selection according to kind. A kind of 0 stores the chosen FPS limit
 * index on the SettingsDialog, and any other value saves the steering mode to the controls config.
 */
package app.launcher;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dornevio.launcher.ui.MainActivity;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

	public final int kind;
	public final SettingsDialog dialog;
	
	public RadioCheckListener (SettingsDialog dialog, int kind) {
		this.kind = kind;
		this.dialog = dialog;
	}
	
	@Override
	public final void onCheckedChanged (RadioGroup group, int checkedId) {
		switch (kind) {
			case 0:
				// FPS limit radio: store the checked button's tag value.
				RadioButton fpsOption = group.findViewById(checkedId);
				// checkedId is -1 after the group is cleared, which finds no button, so nothing is
				// stored.
				if (fpsOption != null) {
					dialog.fpsLimit = (Integer) fpsOption.getTag();
					dialog.refreshStatus();
				}
				break;
			default:
				MainActivity activity = dialog.activity;
				RadioButton steeringOption = group.findViewById(checkedId);
				if (steeringOption != null) {
					String mode = (String) steeringOption.getTag();
					TouchControls controls = new TouchControls(activity);
					// Loading first keeps the config's other settings when save() rewrites it. Any
					// tag other than "buttons" is stored as "stick".
					controls.load();
					controls.steeringMode = "buttons".equals(mode) ? "buttons" : "stick";
					if (controls.save()) {
						LauncherUtils.appendLog("controls", "steering " + mode);
					} else {
						Toast.makeText(activity, "Không lưu được kiểu điều khiển (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}
}
