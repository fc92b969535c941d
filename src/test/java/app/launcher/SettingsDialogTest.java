/*
 * Drives the settings dialog that the main screen opens from its gear button, under Robolectric.
 * setUp stores a token for "settingsuser" before building MainActivity, and each test then opens
 * the dialog through openFromGear. Tests work on views looked up by id in the dialog window, then
 * check the dialog's fields, the "gtanet_launcher" shared preferences and SAMP/controls.ini. click
 * idles the main looper so posted work has run before any assert; choose does not, and its effect
 * is only checked after a later click or save has idled.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornevio.launcher.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.StubServer;
import vn.dornevio.game.R;

/** The settings dialog as the main screen opens it from its gear button. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsDialogTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so MainActivity already finds a session while setup()
        // runs it through onCreate and onResume.
        LauncherPrefs.cachedToken = StubServer.token("settingsuser");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The name must match the file the dialog saves into, or
        // every lookup here returns its default.
        return RuntimeEnvironment.getApplication().getSharedPreferences("gtanet_launcher", 0);
    }

    /** Taps the gear ("Cài đặt") of the main screen and returns the dialog it opens. */
    private SettingsDialog openFromGear() {
        ArrayList<View> found = new ArrayList<>();
        // The gear is matched by content description. If no view carries that text, found stays
        // empty and get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, "C\u00e0i \u0111\u1eb7t",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        // Idling lets the click's posted work create and show the dialog before
        // activity.settingsDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsDialog dialog = activity.settingsDialog;
        assertTrue(dialog.dialog.isShowing());
        return dialog;
    }

    private static <T extends View> T view(SettingsDialog dialog, int id) {
        return dialog.dialog.findViewById(id);
    }

    private static void click(SettingsDialog dialog, int id) {
        view(dialog, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(SettingsDialog dialog, int groupId, Object tag) {
        RadioGroup group = view(dialog, groupId);
        // findViewWithTag compares tags with equals. The Integer 120 (autoboxed) or the String
        // "high" must therefore match the type of tag set on the radio button.
        group.findViewWithTag(tag).performClick();
    }

    @Test
    public void changesInEverySectionAreSavedByLuu() throws Exception {
        SettingsDialog dialog = openFromGear();
        choose(dialog, R.id.gn_set_graphics, "high");
        ((SeekBar) view(dialog, R.id.gn_set_scale)).setProgress(3);
        choose(dialog, R.id.gn_set_fps, 120);
        click(dialog, R.id.gn_set_nav_mods);
        click(dialog, R.id.gn_set_mod_skybox);
        click(dialog, R.id.gn_set_nav_controls);
        choose(dialog, R.id.gn_set_steering, "buttons");
        click(dialog, R.id.gn_set_nav_chat);
        click(dialog, R.id.gn_set_voice);
        // The steering mode is written at once into the controls file the editor and the game read.
        File controls = new File(activity.getExternalFilesDir(null), "SAMP/controls.ini");
        // This is checked before LƯU, to show that the steering change reached the file without a
        // save.
        assertTrue(new String(Files.readAllBytes(controls.toPath()), StandardCharsets.UTF_8)
                .contains("steering buttons"));

        // Every pending value is written here together; before this click the other keys are not
        // yet in prefs.
        click(dialog, R.id.gn_set_save);

        SharedPreferences prefs = prefs();
        assertEquals("high", prefs.getString("graphics_quality", null));
        // The stored value is the percent, not the slider position: position 3 maps to 70.
        assertEquals(70, prefs.getInt("render_scale", -1));
        assertEquals(120, prefs.getInt("fps_limit", -1));
        assertTrue(prefs.getBoolean("mod_skybox", false));
        // The default of true makes this assert fail if the key was never written, not only if it
        // was written as true.
        assertFalse(prefs.getBoolean("voice_chat", true));
        assertFalse(dialog.dialog.isShowing());
        assertTrue(activity.settingsSummaryText.getText().toString().contains("120 FPS"));
        // Reopened, the dialog starts from what was saved, with nothing pending.
        SettingsDialog again = openFromGear();
        assertEquals("high", again.graphicsPreset);
        assertEquals(3, ((SeekBar) view(again, R.id.gn_set_scale)).getProgress());
        // gn_dim is the status colour with nothing pending; the other tests expect gn_amber while
        // a change is unsaved.
        assertEquals(again.context.getColor(R.color.gn_dim), ((TextView) view(again, R.id.gn_set_status)).getCurrentTextColor());
    }

    @Test
    public void dongClosesWithoutSaving() {
        SettingsDialog dialog = openFromGear();
        click(dialog, R.id.gn_set_nav_chat);
        click(dialog, R.id.gn_set_voice);
        // The status line turns amber while a change is unsaved.
        assertEquals(dialog.context.getColor(R.color.gn_amber),
                ((TextView) view(dialog, R.id.gn_set_status)).getCurrentTextColor());

        click(dialog, R.id.gn_set_close);

        assertFalse(dialog.dialog.isShowing());
        // contains() is used rather than getBoolean, so the check holds whatever default the
        // dialog reads with.
        assertFalse(prefs().contains("voice_chat"));
        // A fresh dialog reports voice chat on again, the value before the discarded toggle.
        assertTrue(openFromGear().voiceChat);
    }

    @Test
    public void snowTurnsStreetOffAndEnablesSnowFall() {
        SettingsDialog dialog = openFromGear();
        click(dialog, R.id.gn_set_nav_mods);
        CompoundButton street = view(dialog, R.id.gn_set_mod_street);
        CompoundButton snowFall = view(dialog, R.id.gn_set_mod_snow_fall);
        // Snow fall is disabled while the snow mod is off.
        assertFalse(snowFall.isEnabled());
        click(dialog, R.id.gn_set_mod_street);
        // Street is turned on first, so the snow click below has something to switch off.
        assertTrue(dialog.modStreet);

        click(dialog, R.id.gn_set_mod_snow);

        assertTrue(dialog.modSnow);
        assertFalse(street.isChecked());
        assertFalse(dialog.modStreet);
        assertTrue(snowFall.isEnabled());
    }

    @Test
    public void sliderMapsToTheSevenRenderScaleSteps() {
        // A stored value between steps opens at the step below it (75 -> 70, position 3).
        prefs().edit().putInt("render_scale", 75).commit();
        SettingsDialog dialog = openFromGear();
        SeekBar seek = view(dialog, R.id.gn_set_scale);
        TextView value = view(dialog, R.id.gn_set_scale_value);
        // A maximum of 6 gives seven positions, 0 to 6.
        assertEquals(6, seek.getMax());
        assertEquals(3, seek.getProgress());
        // Position 0 means the preset decides, and positions 1 to 6 run from 50% to 100% in steps
        // of 10.
        String[] labels = {"Theo preset", "50%", "60%", "70%", "80%", "90%", "100%"};
        for (int i = 0; i < labels.length; i++) {
            seek.setProgress(i);
            assertEquals(labels[i], value.getText().toString());
        }
        seek.setProgress(0);
        click(dialog, R.id.gn_set_save);
        // The preset position is stored as 0, not as a percent.
        assertEquals(0, prefs().getInt("render_scale", -1));
    }

    @Test
    public void savedStateReopensTheSameSectionWithUnsavedValues() {
        SettingsDialog dialog = openFromGear();
        click(dialog, R.id.gn_set_nav_mods);
        click(dialog, R.id.gn_set_mod_skybox);
        Bundle outState = new Bundle();
        // The controller runs onSaveInstanceState, which puts the open dialog's section and
        // pending values into a nested bundle under "gn_settings".
        controller.saveInstanceState(outState);
        // The dialog is dismissed so that the restored one is a new instance, built only from the
        // bundle.
        dialog.dialog.dismiss();

        activity.openSettingsDialog(outState.getBundle("gn_settings"));
        shadowOf(Looper.getMainLooper()).idle();

        SettingsDialog restored = activity.settingsDialog;
        // Section 1 is the one the mods nav button selected before saving.
        assertEquals(1, restored.selectedSection);
        assertTrue(((CompoundButton) view(restored, R.id.gn_set_mod_skybox)).isChecked());
        assertTrue(view(restored, R.id.gn_set_nav_mods).isSelected());
        assertEquals(restored.context.getColor(R.color.gn_amber),
                ((TextView) view(restored, R.id.gn_set_status)).getCurrentTextColor());
        // The restored change is still only pending; prefs remain untouched.
        assertFalse(prefs().getBoolean("mod_skybox", false));
    }
}
