/*
 * Handles a radio group's selection according to flag. A flag of 0 stores the chosen FPS limit
 * index on the SettingsDialog, and any other value saves the steering mode to the controls config.
 */
package app.launcher;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dornevio.launcher.ui.MainActivity;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

	public final int flag;
	public final SettingsDialog dialog;
	
	public RadioCheckListener (SettingsDialog host, int which) {
		flag = which;
		dialog = host;
	}
	
	@Override
	public final void onCheckedChanged (RadioGroup group, int checkedId) {
		switch (flag) {
			case 0:
				// FPS limit radio: store the checked button's tag value.
				SettingsDialog st = dialog;
				RadioButton rb = group.findViewById(checkedId);
				// checkedId is -1 after the group is cleared, which finds no button, so nothing is
				// stored.
				if (rb != null) {
					st.fpsLimitIndex = (Integer) rb.getTag();
					st.refreshStatus();
				}
				break;
			default:
				MainActivity act = dialog.activity;
				RadioButton rb2 = group.findViewById(checkedId);
				if (rb2 != null) {
					String m = (String) rb2.getTag();
					TouchControls st2 = new TouchControls(act);
					// Loading first keeps the config's other settings when save() rewrites it. Any
					// tag other than "buttons" is stored as "stick".
					st2.load();
					st2.steeringMode = "buttons".equals(m) ? "buttons" : "stick";
					if (st2.save()) {
						LauncherUtils.appendLog("controls", "steering " + m);
					} else {
						Toast.makeText(act, "Không lưu được kiểu điều khiển (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}
}
