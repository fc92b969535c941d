/*
 * Reacts to layout changes in one of three ways, chosen by kind: it fits the controls editor to a
 * new size, forwards the event to a game HUD overlay, or resizes a login tab indicator. For the
 * editor, a real size change first refits every control item from a 640 by 448 reference, unless
 * the activity reports the layout as changed. It then estimates a grid of bottom-bar hotspots and
 * a radar box, and lets a controls_defaults.ini file in the settings directory override them.
 * Items that span the hotspots are stretched over the hotspots' bounding box before the safe area
 * is recomputed and the items are laid out in pixels. In every editor case the preview, preset
 * bounds and controls are then refreshed.
 */
package app.layout;

import android.view.View;

import com.dornevio.launcher.ui.ControlsEditorActivity;
import com.dornevio.launcher.ui.LoginActivity;
import com.meldarex.mobile.game.ui.GameHudOverlay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    // 0 = ControlsEditorActivity, 1 = GameHudOverlay, 其他 = LoginActivity
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onLayoutChange(View v, int newLeft, int newTop, int newRight, int newBottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {

        switch (kind) {
            case 0: {
                ControlsEditorActivity activity = (ControlsEditorActivity) target;
                int width = newRight - newLeft;
                int height = newBottom - newTop;
                // Only size matters: a pure move such as left 0 to 10 with right 800 to 810 keeps
                // width 800 and returns here.
                if (width == oldRight - oldLeft && height == oldBottom - oldTop) {
                    return;
                }
                // A zero or negative size is skipped, which also keeps the divisions by width and
                // height below from dividing by zero.
                if (width <= 0 || height <= 0) {
                    return;
                }

                ControlsLayout settings = activity.settings;
                ArrayList<Hotspot> hotspots = settings.hotspots;
                // 拟合按钮与命中盒
                float safeWidth = width;
                float safeHeight = height;
                // When the activity reports changes, the refit is skipped but the preview is still
                // rebuilt below.
                if (!activity.changed) {
                    for (ControlItem item : settings.items) {
                        // Raw positions are in a 640 by 448 reference and become fractions, so
                        // rawX 320 gives x 0.5.
                        item.x = item.rawX / 640.0f;
                        item.y = item.rawY / 448.0f;
                        // Width and height are derived from the same pixel width, so the item
                        // stays square on screen; at 1280 by 720, rawWidth 64 gives 128 px, width
                        // 0.1 and height about 0.178.
                        float visualWidth = item.rawWidth * safeWidth / 640.0f;
                        item.width = visualWidth / safeWidth;
                        item.height = visualWidth / safeHeight;
                        if ("air".equals(item.id)) {
                            // The air item gets a smaller reference width on wide screens; 2400 by
                            // 1080 has an aspect of about 2.22 and uses 20.4, while 1280 by 720
                            // (1.78) uses 24.
                            float airWidth = safeWidth / safeHeight > 1.9f ? 20.4f : 24.0f;
                            float airVisualWidth = safeWidth * airWidth / 640.0f;
                            item.width = airVisualWidth / safeWidth;
                            item.height = airVisualWidth / safeHeight;
                            item.defaultX = item.x;
                            item.defaultY = item.y;
                        }
                    }
                    hotspots.clear();
                    // 先按网格估算底栏各按键的命中区，默认文件里的有效定义随后可整体替换它们。
                    String[] labels = {"<<", "ESC", "TAB", "ALT", "F", "H", "Y", "N", "C", "G"};
                    // Key sizes, gap and margin all scale with the height only.
                    float keyWidth = safeHeight * 0.068f;
                    float keyHeight = safeHeight * 0.052f;
                    float keyGap = safeHeight * 0.010f;
                    float keyMargin = safeHeight * 0.020f;
                    float maxKeyArea = safeWidth * 0.580f;
                    // Columns are as many keys as fit in 58% of the width, at least 4; at 1280 by
                    // 720 that is (742.4 - 14.4 + 7.2) / 56.16, about 13.09, giving 13, so all ten
                    // keys share one row.
                    int columns = Math.max(4, (int) ((maxKeyArea - keyMargin + keyGap) / (keyWidth + keyGap)));
                    for (int index = 0; index < labels.length; index++) {
                        int column = index % columns;
                        int row = index / columns;
                        float centerX = keyMargin + column * (keyWidth + keyGap) + keyWidth / 2.0f;
                        // The first row is centred at 31% of the height, and each later row moves
                        // down by a key height plus a gap.
                        float centerY = safeHeight * 0.310f + row * (keyHeight + keyGap);
                        // Hotspots are stored as fractions: the centre over the screen size and
                        // the half-width and half-height over the same size.
                        hotspots.add(new Hotspot(labels[index], centerX / safeWidth,
                                centerY / safeHeight, keyWidth / 2.0f / safeWidth,
                                keyHeight / 2.0f / safeHeight));
                    }

                    // At 1280 by 720 the radar visual is min(71.68, 72) = 71.68, giving radarX
                    // about 0.123, radarY 105.84 / 720 = 0.147 and radarSize 0.056.
                    float radarVisual = Math.min(safeWidth * 0.056f, safeHeight * 0.100f);
                    settings.radarX = (safeWidth * 0.022f + 1.8f * radarVisual) / safeWidth;
                    settings.radarY =
                            Math.max(safeHeight * 0.147f, safeHeight * 0.016f + 1.3f * radarVisual)
                                    / safeHeight;
                    settings.radarSize = radarVisual / safeWidth;
                    // Reset here, so that only a def line matching an item marks the file's values
                    // as used.
                    settings.usesGameDefaults = false;
                    File gameDefaults = new File(settings.directory, "controls_defaults.ini");
                    if (gameDefaults.isFile()) {
                        // Items are keyed as id.section so that fields two and three of a def line
                        // can look them up.
                        HashMap<String, ControlItem> bySection = new HashMap<>();
                        for (ControlItem item : settings.items) {
                            bySection.put(item.id + "." + item.section, item);
                        }
                        // 底栏按键名到热点标签的对应关系
                        ArrayList<Hotspot> gameHotspots = new ArrayList<>();
                        HashMap<String, String> labelsByButton = new HashMap<>();
                        String[][] gameButtons = {{"fold", "<<"}, {"esc", "ESC"}, {"tab", "TAB"},
                                {"alt", "ALT"}, {"f", "F"}, {"h", "H"}, {"y", "Y"}, {"n", "N"},
                                {"c", "C"}, {"g", "G"}};
                        for (String[] pair : gameButtons) {
                            labelsByButton.put(pair[0], pair[1]);
                        }
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                                new FileInputStream(gameDefaults), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // A blank line splits into one empty token, not zero, and is then
                                // dropped by the def check.
                                String[] parts = line.trim().split("\\s+");
                                if (parts.length == 0 || parts[0].startsWith("#")) {
                                    continue;
                                }
                                try {
                                    // A safe line gives the left, top, right and bottom fractions
                                    // of the safe area.
                                    if (parts[0].equals("safe") && parts.length >= 5) {
                                        settings.safeLeft = Float.parseFloat(parts[1]);
                                        settings.safeTop = Float.parseFloat(parts[2]);
                                        settings.safeRight = Float.parseFloat(parts[3]);
                                        settings.safeBottom = Float.parseFloat(parts[4]);
                                        continue;
                                    }
                                    // The fifth radar value is parsed but not stored.
                                    if (parts[0].equals("radar") && parts.length >= 5) {
                                        settings.radarX = Float.parseFloat(parts[1]);
                                        settings.radarY = Float.parseFloat(parts[2]);
                                        settings.radarSize = Float.parseFloat(parts[3]);
                                        Float.parseFloat(parts[4]);
                                        continue;
                                    }
                                    // A def line needs eight fields: def, id or bar, section or
                                    // button name, centre x, centre y, half-width, half-height and
                                    // a flag.
                                    if (!parts[0].equals("def") || parts.length < 8) {
                                        continue;
                                    }
                                    float centerX = Float.parseFloat(parts[3]);
                                    float centerY = Float.parseFloat(parts[4]);
                                    float halfWidth = Float.parseFloat(parts[5]);
                                    float halfHeight = Float.parseFloat(parts[6]);
                                    // 半径须为正、中心须在 0..1 内，否则（含 NaN）跳过该行。
                                    if (!(halfWidth > 0.0f) || !(halfHeight > 0.0f) ||
                                            !(centerX >= 0.0f) || !(centerX <= 1.0f) ||
                                            !(centerY >= 0.0f) || !(centerY <= 1.0f)) {
                                        continue;
                                    }
                                    // Bar rows feed the hotspot list through the button-to-label
                                    // map, and button names not in the map are dropped.
                                    if (parts[1].equals("bar")) {
                                        String hotspotLabel = labelsByButton.get(parts[2]);
                                        if (hotspotLabel != null) {
                                            gameHotspots.add(new Hotspot(
                                                    hotspotLabel, centerX, centerY,
                                                    halfWidth, halfHeight));
                                        }
                                        continue;
                                    }
                                    ControlItem item =
                                            bySection.get(parts[1] + "." + parts[2]);
                                    if (item == null) {
                                        continue;
                                    }
                                    item.x = centerX;
                                    item.y = centerY;
                                    item.width = halfWidth;
                                    item.height = halfHeight;
                                    // Only a flag of exactly 0 marks the item as excluded.
                                    item.excluded = parts[7].equals("0");
                                    item.defaultX = item.x;
                                    item.defaultY = item.y;
                                    settings.usesGameDefaults = true;
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        } catch (Exception error) {
                            app.launcher.LauncherUtils.appendLog("controls",
                                    "defaults not read: " + error.getMessage());
                        }
                        // 只有底栏热点齐全时才替换估算方案。
                        if (gameHotspots.size() == labels.length) {
                            hotspots.clear();
                            hotspots.addAll(gameHotspots);
                        }
                    }

                    // 用全部热点的外接框（中心 ± 半径）定位跟随底栏的控件。
                    if (!hotspots.isEmpty()) {
                        // The box starts inverted, so the first hotspot sets all four edges.
                        float left = Float.MAX_VALUE;
                        float top = Float.MAX_VALUE;
                        float right = -Float.MAX_VALUE;
                        float bottom = -Float.MAX_VALUE;
                        for (Hotspot hotspot : hotspots) {
                            left = Math.min(left, hotspot.centerX - hotspot.halfWidth);
                            top = Math.min(top, hotspot.centerY - hotspot.halfHeight);
                            right = Math.max(right, hotspot.centerX + hotspot.halfWidth);
                            bottom = Math.max(bottom, hotspot.centerY + hotspot.halfHeight);
                        }
                        for (ControlItem item : settings.items) {
                            if (!item.spansHotspots) continue;
                            // Each spanning item takes the box centre and half its extent, in the
                            // same normalized units as the hotspots.
                            item.x = (left + right) / 2.0f;
                            item.y = (top + bottom) / 2.0f;
                            item.width = (right - left) / 2.0f;
                            item.height = (bottom - top) / 2.0f;
                        }
                    }
                    settings.recomputeSafeArea();
                    // Safe-area fractions become pixels by rounding; safeLeft 0.05 at width 1280
                    // gives 64.
                    settings.layoutItems(width, height, Math.round(settings.safeLeft * width),
                            Math.round(settings.safeTop * height), Math.round(settings.safeRight * width),
                            Math.round(settings.safeBottom * height), null);
                }
                // This runs whether or not the refit above happened.
                activity.previewView.layout = settings;
                activity.previewView.placeItem(null, false);
                activity.previewView.invalidate();
                activity.applyPresetBounds();
                app.launcher.LauncherUtils.appendLog("controls", "editor " + width + "x" + height +
                        (settings.usesGameDefaults ? " (game defaults)" : " (GTA defaults)"));
                activity.refreshControls();
                return;
            }
            case 1: {
                ((GameHudOverlay) target).onLayoutChange(v, newLeft, newTop, newRight, newBottom,
                        oldLeft, oldTop, oldRight, oldBottom);
                return;
            }
            default: {
                LoginActivity activity = (LoginActivity) target;
                // The indicator takes half the width, and the equality check keeps the
                // requestLayout below from repeating this work on every pass.
                int half = (newRight - newLeft) / 2;
                if (activity.tabIndicator.getLayoutParams().width == half) {
                    return;
                }
                activity.tabIndicator.getLayoutParams().width = half;
                // In signup mode the indicator sits on the right half; width 1080 gives half 540
                // and translationX 540.
                activity.tabIndicator.setTranslationX(activity.signupMode ? half : 0);
                activity.tabIndicator.requestLayout();
                return;
            }
        }
    }
}
