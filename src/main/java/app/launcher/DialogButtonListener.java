/*
 * Handles clicks on the settings dialog's buttons, with the action code fixed at construction.
 * Action 0 dismisses the dialog, moves the main activity's updateState from 1 to 2 and starts the
 * APK download. Action 1 cancels. Action 2 writes the dialog's values to SharedPreferences and
 * dismisses. Action 3 opens ControlsEditorActivity, and any other value queues MainTask 11 on the
 * activity's launch executor.
 */
package app.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dornevio.launcher.ui.ControlsEditorActivity;
import com.dornevio.launcher.ui.MainActivity;

public final class DialogButtonListener implements View.OnClickListener {
    public final SettingsDialog dialog;
    public final int action;

    public DialogButtonListener(SettingsDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        SettingsDialog settingsDialog = this.dialog;
        if (action != 0) {
            if (action != 1) {
                if (action != 2) {
                    if (action != 3) {
                        // The cast assumes host.mainActivity is a MainActivity.
                        MainActivity mainActivity = (MainActivity) settingsDialog.host.mainActivity;
                        mainActivity.launchExecutor.execute(new MainTask(mainActivity, 11));
                        return;
                    }
                    Activity activity = settingsDialog.activity;
                    Intent intent = new Intent(activity, ControlsEditorActivity.class);
                    activity.startActivity(intent);
                    return;
                } else {
                    // Each value uses its own editor and apply, which updates the in-memory
                    // preferences at once and writes to disk asynchronously.
                    settingsDialog.settingsStore.prefs.edit().putInt("fps_limit", settingsDialog.fpsLimit).apply();
                    settingsDialog.settingsStore.prefs.edit().putString("graphics_quality", LauncherUtils.normalizeQuality(settingsDialog.graphicsPreset)).apply();
                    // renderScaleIndex picks an entry of PERCENT_STEPS, which snapPercent
                    // turns into the stored render_scale value.
                    int renderScale = LauncherUtils.PERCENT_STEPS[settingsDialog.renderScaleIndex];
                    settingsDialog.settingsStore.prefs.edit().putInt("render_scale", LauncherUtils.snapPercent(renderScale)).apply();
                    ((MainActivity) settingsDialog.host.mainActivity).updateSettingsSummary();
                    // The summary refresh above runs after fps limit, quality and render scale are
                    // stored but before these toggles are.
                    settingsDialog.settingsStore.prefs.edit().putBoolean("show_fps", settingsDialog.showFps).apply();
                    settingsDialog.settingsStore.prefs.edit().putBoolean("android_keyboard", settingsDialog.androidKeyboard).apply();
                    settingsDialog.settingsStore.prefs.edit().putBoolean("voice_chat", settingsDialog.voiceChat).apply();
                    settingsDialog.settingsStore.prefs.edit().putBoolean("mod_skybox", settingsDialog.modSkybox).apply();
                    settingsDialog.settingsStore.prefs.edit().putBoolean("mod_street", settingsDialog.modStreet).apply();
                    settingsDialog.settingsStore.prefs.edit().putBoolean("mod_snow", settingsDialog.modSnow).apply();
                    settingsDialog.settingsStore.prefs.edit().putBoolean("mod_snow_fall", settingsDialog.modSnowFall).apply();
                    // Dismissal comes last, after every value has been written.
                    settingsDialog.dialog.dismiss();
                    return;
                }
            }
            // Action 1 only cancels; nothing is saved.
            settingsDialog.dialog.cancel();
            return;
        }
        settingsDialog.dialog.dismiss();
        MainActivity mainActivity = (MainActivity) settingsDialog.host.mainActivity;
        // Only state 1 moves to 2; other states are left as they are, and the download starts
        // either way.
        if (mainActivity.updateState == 1) {
            mainActivity.updateState = 2;
        }
        mainActivity.startApkDownload();
    }
}
