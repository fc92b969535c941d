/*
 * Saves the settings dialog's choices to the activity's shared preferences when clicked, then
 * dismisses the dialog. Each radio choice comes from the checked button's tag. The FPS tag is an
 * Integer stored directly, and the quality tag is a String converted by SettingsCodec. The seek
 * bar position indexes scaleValues, and three checkboxes are stored as booleans.
 */
package app.layout;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.dornevio.launcher.ui.MainActivity;

public final class SettingsSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final RadioGroup fpsGroup;
    public final RadioGroup qualityGroup;
    public final int[] scaleValues;
    public final SeekBar scaleSeekBar;
    public final CheckBox showFpsBox;
    public final CheckBox keyboardBox;
    public final CheckBox voiceChatBox;
    public final AppDialog dialog;

    public SettingsSaveListener(MainActivity activity, RadioGroup fpsGroup, RadioGroup qualityGroup, int[] scaleValues, SeekBar scaleSeekBar, CheckBox showFpsBox, CheckBox keyboardBox, CheckBox voiceChatBox, AppDialog dialog) {
        this.activity = activity;
        this.fpsGroup = fpsGroup;
        this.qualityGroup = qualityGroup;
        this.scaleValues = scaleValues;
        this.scaleSeekBar = scaleSeekBar;
        this.showFpsBox = showFpsBox;
        this.keyboardBox = keyboardBox;
        this.voiceChatBox = voiceChatBox;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // With no button checked the id is -1, findViewById returns null, and that setting keeps
        // its stored value.
        RadioButton selectedFps = fpsGroup.findViewById(fpsGroup.getCheckedRadioButtonId());
        if (selectedFps != null) {
            // The tag must be an Integer; any other type makes the cast throw ClassCastException.
            activity.settings.prefs.edit().putInt("fps_limit", (int) selectedFps.getTag()).apply();
        }
        RadioButton selectedQuality = qualityGroup.findViewById(qualityGroup.getCheckedRadioButtonId());
        if (selectedQuality != null) {
            activity.settings.prefs.edit().putString("graphics_quality", SettingsCodec.toQualitySetting((String) selectedQuality.getTag())).apply();
        }
        // Progress must be between 0 and scaleValues.length - 1, e.g. progress 2 picks
        // scaleValues[2]; otherwise this throws ArrayIndexOutOfBoundsException. Each apply updates
        // the in-memory preferences at once and writes to disk in the background.
        activity.settings.prefs.edit().putInt("render_scale", SettingsCodec.toRenderScaleSetting(scaleValues[scaleSeekBar.getProgress()])).apply();
        activity.updateFpsLabel();
        activity.settings.prefs.edit().putBoolean("show_fps", showFpsBox.isChecked()).apply();
        activity.settings.prefs.edit().putBoolean("android_keyboard", keyboardBox.isChecked()).apply();
        activity.settings.prefs.edit().putBoolean("voice_chat", voiceChatBox.isChecked()).apply();
        dialog.dismiss();
    }
}
