/*
 * Copies a settings switch into the dialog's working value picked by code: 0 voice chat, 1 Android
 * keyboard, 2 skybox mod, 3 snow fall, 4 show FPS. The status line is refreshed after each change.
 */
package app.launcher;

import android.widget.CompoundButton;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int code;
    public final SettingsDialog dialog;

    public SwitchListener(int code, SettingsDialog dialog) {
        this.code = code;
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (code) {
            case 0:
                dialog.voiceChat = checked;
                break;
            case 1:
                dialog.androidKeyboard = checked;
                break;
            case 2:
                dialog.modSkybox = checked;
                break;
            case 3:
                dialog.modSnowFall = checked;
                break;
            default:
                dialog.showFps = checked;
                break;
        }
        dialog.refreshStatus();
    }
}
