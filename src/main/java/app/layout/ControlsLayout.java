package app.layout;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import vn.dornevio.game.R;

/**
 * The game's touch-control layout as the editor shows it, kept in SAMP/controls.ini of the game
 * folder. The file holds a "version 2" line, "steering stick|buttons", "opacity N" and one
 * "ctrl mode key x y scale custom opacity" line per control.
 */
public final class ControlsLayout {
    public final ArrayList<ControlItem> items = new ArrayList<>();
    public final ArrayList<Hotspot> hotspots = new ArrayList<>();
    public final File directory;
    public float radarX, radarY, radarSize;
    /** Set when controls_defaults.ini, written by the game, gave the default positions. */
    public boolean usesGameDefaults;
    /** The game's safe area as fractions of the screen. */
    public float safeLeft, safeTop, safeRight, safeBottom;
    /** Button opacity in percent, 30 to 100. */
    public int opacity = 80;
    /** Steering in a vehicle: "stick" or "buttons". */
    public String controlStyle = "stick";

    public ControlsLayout(Context context) {
        directory = new File(context.getExternalFilesDir(null), "SAMP");
        // GTA defaults on the 640x448 grid: centre x, centre y, half width.
        items.add(new ControlItem("foot", "keys", "PH\u00cdM", 0, 0, 0));
        items.add(new ControlItem("foot", "shoot", "B\u1eaeN", 572, 300, 30));
        items.add(new ControlItem("foot", "crouch", "NG\u1ed2I", 488, 282, 18));
        items.add(new ControlItem("foot", "enter", "L\u00caN XE", 600, 196, 20));
        items.add(new ControlItem("foot", "sprint", "CH\u1ea0Y", 504, 392, 22));
        items.add(new ControlItem("foot", "jump", "NH\u1ea2Y", 600, 392, 22));
        items.add(new ControlItem("car", "keys", "PH\u00cdM", 0, 0, 0));
        items.add(new ControlItem("car", "stick", "JOYSTICK", 104, 350, 46));
        items.add(new ControlItem("car", "steerleft", "<<", 60, 390, 24));
        items.add(new ControlItem("car", "steerright", ">>", 150, 390, 24));
        items.add(new ControlItem("car", "exit", "XU\u1ed0NG XE", 600, 200, 20));
        items.add(new ControlItem("car", "handbrake", "PHANH TAY", 600, 290, 20));
        items.add(new ControlItem("car", "horn", "C\u00d2I", 520, 310, 18));
        items.add(new ControlItem("car", "brake", "PHANH", 520, 396, 22));
        items.add(new ControlItem("car", "gas", "GA", 596, 380, 26));
        items.add(new ControlItem("air", "rotleft", "XOAY TR\u00c1I", 60, 230, 24));
        items.add(new ControlItem("air", "rotright", "XOAY PH\u1ea2I", 150, 230, 24));
        for (ControlItem item : items) {
            item.spansHotspots = "keys".equals(item.key);
            item.iconRes = R.drawable.gn_ctrl_button;
        }
    }

    /** Reads controls.ini when it exists; a missing file keeps the defaults. */
    public void load() {
        File file = new File(directory, "controls.ini");
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                try {
                    if (parts[0].equals("steering") && parts.length >= 2) {
                        controlStyle = "buttons".equals(parts[1]) ? "buttons" : "stick";
                    } else if (parts[0].equals("opacity") && parts.length >= 2) {
                        opacity = Integer.parseInt(parts[1]);
                    } else if (parts[0].equals("ctrl") && parts.length >= 8) {
                        for (ControlItem item : items) {
                            if (!item.mode.equals(parts[1]) || !item.key.equals(parts[2])) continue;
                            item.customX = Float.parseFloat(parts[3]);
                            item.customY = Float.parseFloat(parts[4]);
                            item.scale = Float.parseFloat(parts[5]);
                            item.customPosition = parts[6].equals("1");
                            item.opacity = Integer.parseInt(parts[7]);
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            app.launcher.LauncherUtils.appendLog("controls", "layout not read: " + e.getMessage());
        }
    }

    /** Rewrites the whole controls.ini. */
    public boolean save() {
        StringBuilder out = new StringBuilder("version 2\n");
        out.append("steering ").append(controlStyle).append('\n');
        out.append("opacity ").append(opacity).append('\n');
        for (ControlItem item : items) {
            if (!item.isExcluded()) {
                out.append(serialize(item));
            }
        }
        return saveContent(out.toString());
    }

    /** Writes controls.ini through a sibling .tmp file; false when it cannot be written. */
    public boolean saveContent(String content) {
        File file = new File(directory, "controls.ini");
        File tmp = new File(directory, "controls.ini.tmp");
        directory.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            app.launcher.LauncherUtils.appendLog("controls", "layout not saved: " + e.getMessage());
            return false;
        }
        return tmp.renameTo(file);
    }

    public static String serialize(ControlItem item) {
        return String.format(Locale.US, "ctrl %s %s %.4f %.4f %.2f %d %d\n", item.mode, item.key,
                item.x, item.y, item.scale, item.customPosition ? 1 : 0, item.opacity);
    }

    /** Without the game's own defaults there is no safe area of the game's to keep. */
    public void recomputeSafeArea() {
        if (!usesGameDefaults) {
            safeLeft = safeTop = safeRight = safeBottom = 0f;
        }
    }

    /**
     * Called right after the items were fitted to their defaults for a w x h screen: keeps those
     * defaults, puts each custom-placed item back where it was saved and keeps it inside the area
     * left by the insets (air items below 18% of the height, as in the game).
     */
    public void layoutItems(int w, int h, int left, int top, int right, int bottom, ControlItem only) {
        for (ControlItem item : items) {
            if (only != null && item != only) continue;
            item.defaultX = item.originX = item.x;
            item.defaultY = item.originY = item.y;
            if (!item.customPosition) continue;
            float hw = item.halfWidth() * w;
            float hh = item.halfHeight() * h;
            float minY = "air".equals(item.mode) ? Math.max(top, 0.18f * h) + hh : top + hh;
            item.x = clamp(item.customX * w, left + hw, w - right - hw) / w;
            item.y = clamp(item.customY * h, minY, h - bottom - hh) / h;
        }
    }

    private static float clamp(float value, float min, float max) {
        return min < max ? Math.max(min, Math.min(max, value)) : (min + max) / 2f;
    }

    /** The controls shown for a mode; in a vehicle only those of the chosen steering. */
    public ArrayList<ControlItem> itemsFor(String mode) {
        boolean buttons = "buttons".equals(controlStyle);
        ArrayList<ControlItem> list = new ArrayList<>();
        for (ControlItem item : items) {
            if (!item.mode.equals(mode)) continue;
            if (item.isJoystick() && buttons) continue;
            if ((item.key.equals("steerleft") || item.key.equals("steerright")) && !buttons) continue;
            list.add(item);
        }
        return list;
    }

    /**
     * Moves the air controls (or only the given one) off the vehicle controls and each other, to
     * the nearest free spot inside the insets and below 18% of the height. True when one moved.
     */
    public boolean relocateIfOverlapping(int w, int h, int left, int top, int right, int bottom, ControlItem only) {
        boolean moved = false;
        float clearance = 2 * w / 640f;
        float[] bounds = {left, Math.max(top, 0.18f * h), w - right, h - bottom};
        for (ControlItem item : itemsFor("air")) {
            if (only != null && item != only) continue;
            ArrayList<float[]> circles = new ArrayList<>();
            ArrayList<float[]> rects = new ArrayList<>();
            ArrayList<ControlItem> others = itemsFor("car");
            others.addAll(itemsFor("air"));
            for (ControlItem other : others) {
                if (other == item) continue;
                float cx = other.centerX() * w;
                float cy = other.centerY() * h;
                float hw = other.halfWidth() * w;
                float hh = other.halfHeight() * h;
                if (other.spansHotspots) {
                    rects.add(new float[]{cx - hw, cy - hh, cx + hw, cy + hh});
                } else {
                    circles.add(new float[]{cx, cy, Math.max(hw, hh)});
                }
            }
            float[] pos = {item.centerX() * w, item.centerY() * h};
            float radius = Math.max(item.halfWidth() * w, item.halfHeight() * h);
            if (app.launcher.LauncherUtils.isSpotClear(pos[0], pos[1], radius, circles, rects, clearance)) continue;
            if (app.launcher.LauncherUtils.findNearestFreeSpot(pos, radius, circles, rects, bounds, clearance)) {
                item.customPosition = true;
                item.x = pos[0] / w;
                item.y = pos[1] / h;
                moved = true;
            }
        }
        return moved;
    }
}
