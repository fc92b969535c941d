/*
 * Tests the on-screen controls editor in an 800x400dp landscape configuration. Each test opens a
 * fresh activity, finds a ControlItem in settings.items by mode and key, and drags it with
 * synthetic touch events on previewView. It then reads SAMP/controls.ini from the external files
 * folder. Item positions are fractions of the preview's width and height, so drag converts them to
 * pixels and the expected file lines format the same fractions with Locale.US to four decimals.
 * Bottom-row buttons are addressed by child index: 7 is HỦY and 8 is LƯU.
 */
package com.dornevio.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.layout.ControlItem;
import app.layout.ControlsRadarView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h400dp-land")
public class ControlsEditorActivityTest {

    @Test
    public void dragSaveAndReopenKeepsThePlace() throws Exception {
        ControlsEditorActivity a = open();
        ControlItem shoot = item(a, "foot", "shoot");
        ControlsRadarView v = a.previewView;
        // The target point is 45% across and 55% down the preview, in pixels.
        drag(v, shoot, v.getWidth() * 0.45f, v.getHeight() * 0.55f);
        // The position is read after the drag, so the file is compared with the place the editor
        // settled on rather than the requested point.
        float x = shoot.x, y = shoot.y;
        a.buttonRow.getChildAt(8).performClick(); // LƯU
        assertTrue(a.isFinishing());
        // Locale.US keeps the dot as the decimal separator whatever the default locale is,
        // matching the file's format.
        assertTrue(read().contains(String.format(Locale.US, "ctrl foot shoot %.4f %.4f 1.00 1 0\n", x, y)));

        // A second activity reads controls.ini back, which proves the place came from the file.
        ControlItem again = item(open(), "foot", "shoot");
        assertTrue(again.customPosition);
        assertEquals(x, again.x, 0.001f);
        assertEquals(y, again.y, 0.001f);
    }

    @Test
    public void draggedOutsideStaysInsideTheSafeArea() {
        ControlsEditorActivity a = open();
        ControlItem shoot = item(a, "foot", "shoot");
        ControlsRadarView v = a.previewView;
        int w = v.getWidth(), h = v.getHeight();
        // The drop point is 300 px past the bottom-right corner of the preview.
        drag(v, shoot, w + 300, h + 300);
        // The item's far edge in pixels must stay within the width minus the right inset; half a
        // pixel of slack absorbs rounding.
        assertTrue(shoot.x * w + shoot.halfWidth() * w <= w - v.insetRight + 0.5f);
        assertTrue(shoot.y * h + shoot.halfHeight() * h <= h - v.insetBottom + 0.5f);
    }

    @Test
    public void sizeClampsBetween60And180Percent() {
        ControlsEditorActivity a = open();
        ControlItem shoot = item(a, "foot", "shoot");
        // Dragging the item onto its own centre selects it without moving it, so the plus and
        // minus buttons act on it.
        drag(a.previewView, shoot, shoot.x * a.previewView.getWidth(), shoot.y * a.previewView.getHeight());
        // Twelve presses and then fifteen are more than enough to reach the 180% cap and the 60%
        // floor, so each assert checks the clamp.
        for (int i = 0; i < 12; i++) a.plusButton.performClick();
        assertEquals(1.8f, shoot.scale, 0.0001f);
        for (int i = 0; i < 15; i++) a.minusButton.performClick();
        assertEquals(0.6f, shoot.scale, 0.0001f);
        assertEquals("60%", a.valueLabel.getText().toString());
    }

    @Test
    public void cancelWithChangesAsksAndDiscardKeepsTheFile() throws Exception {
        String before = "version 2\nsteering stick\nopacity 80\n";
        write("controls.ini", before);
        ControlsEditorActivity a = open();
        ControlsRadarView v = a.previewView;
        drag(v, item(a, "foot", "shoot"), v.getWidth() * 0.45f, v.getHeight() * 0.55f);
        // With an unsaved drag, cancelling shows a confirmation dialog instead of finishing.
        a.buttonRow.getChildAt(7).performClick(); // HỦY
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(a.isFinishing());
        // The positive button discards the change and finishes; the file keeps exactly its earlier
        // text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(before, read());
    }

    @Test
    public void airOnlyChangeKeepsTheOtherLines() throws Exception {
        String kept = "version 2\nsteering buttons\nopacity 70\nctrl foot shoot 0.5000 0.5000 1.20 1 0\n";
        write("controls.ini", kept + "ctrl air rotleft 0.1000 0.5000 1.00 0 0\n");
        ControlsEditorActivity a = open();
        // This switches the editor to the air set, so the air item can be dragged in the preview.
        a.airButton.performClick();
        ControlItem rotor = item(a, "air", "rotleft");
        ControlsRadarView v = a.previewView;
        drag(v, rotor, v.getWidth() * 0.5f, v.getHeight() * 0.5f);
        a.buttonRow.getChildAt(8).performClick(); // LƯU
        String after = read();
        // The lines outside the air entry come out unchanged and in their order. The old rotleft
        // line is replaced, not kept beside the new one.
        assertTrue(after.startsWith(kept));
        assertTrue(after.contains(String.format(Locale.US, "ctrl air rotleft %.4f %.4f 1.00 1 0\n", rotor.x, rotor.y)));
        assertFalse(after.contains("ctrl air rotleft 0.1000"));
    }

    @Test
    public void gameDefaultsFileIsUsed() throws Exception {
        // A "def" line in controls_defaults.ini gives the item's position and size, and the editor
        // then marks its settings as using game defaults.
        write("controls_defaults.ini", "# written by the game\ndef foot shoot 0.5 0.5 0.04 0.07 1\n");
        ControlsEditorActivity a = open();
        ControlItem shoot = item(a, "foot", "shoot");
        assertTrue(a.settings.usesGameDefaults);
        assertEquals(0.5f, shoot.x, 0.0001f);
        assertEquals(0.04f, shoot.width, 0.0001f);
        assertFalse(a.hintLabel.getText().toString().contains("ước tính"));
    }

    private static ControlsEditorActivity open() {
        // Idling after setup lets posted layout and loading work finish before tests read item
        // positions.
        ControlsEditorActivity a = Robolectric.buildActivity(ControlsEditorActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ControlItem item(ControlsEditorActivity a, String mode, String key) {
        for (ControlItem item : a.settings.items) {
            if (item.mode.equals(mode) && item.key.equals(key)) return item;
        }
        throw new AssertionError(mode + " " + key);
    }

    private static void drag(ControlsRadarView v, ControlItem item, float toX, float toY) {
        // The gesture starts at the item's centre in pixels, so the view picks that item up.
        float x = item.centerX() * v.getWidth();
        float y = item.centerY() * v.getHeight();
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and are 10 ms apart. A single MOVE jumps straight
        // to the target.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private static File samp() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SAMP");
    }

    private static void write(String name, String text) throws Exception {
        // The SAMP folder may not exist yet in a fresh external files folder, so it is created
        // before writing.
        samp().mkdirs();
        Files.write(new File(samp(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read() throws Exception {
        return new String(Files.readAllBytes(new File(samp(), "controls.ini").toPath()), StandardCharsets.UTF_8);
    }
}
