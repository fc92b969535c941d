package app.layout;

import android.view.View;
import android.widget.Toast;

import com.dornevio.launcher.ui.ControlsEditorActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * One handler per editor button. action picks the behaviour: 0 resets the current tab, 1 discards,
 * 2 saves, 3, 4 and 5 switch to foot, car and air, 6 shrinks, and any other value grows.
 */
public final class ControlsActionListener implements View.OnClickListener {

    public final int action;
    public final ControlsEditorActivity activity;

    public ControlsActionListener(ControlsEditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        ControlsEditorActivity a = this.activity;
        switch (this.action) {
            case 0:
                // Only items of the current tab's mode are reset. The other modes keep their
                // edits. The change lives in memory until Save writes it, as the toast tells the
                // user.
                ControlsLayout layout = a.settings;
                String mode = a.mode;
                for (ControlItem c : layout.items) {
                    if (c.mode.equals(mode)) {
                        c.customPosition = false;
                        c.x = c.defaultX;
                        c.y = c.defaultY;
                        c.scale = 1.0f;
                        c.offset = 0;
                    }
                }
                a.markChanged();
                ControlsRadarView ov = a.previewView;
                ov.tabMode = a.mode;
                // Selection is cleared before re-layout so no item from the old state stays
                // selected.
                ov.selected = null;
                ControlsHolder ch = ov.host;
                if (ch != null) {
                    ((ControlsEditorActivity) ch.owner).refreshControls();
                }
                // This is the same refresh sequence the tab switches use, so the preview matches a
                // fresh tab.
                ov.resolveOverlap(false);
                ov.placeItem(null, false);
                ov.invalidate();
                Toast.makeText(a, "Đã đặt lại " + ("foot".equals(a.mode) ? "ĐI BỘ" : "air".equals(a.mode) ? "MÁY BAY" : "TRONG XE") + " về mặc định. Bấm LƯU để giữ.", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                a.confirmDiscard();
                break;
            case 2:
                // Overlaps are resolved before any write, so the stored positions are the resolved
                // ones.
                a.previewView.resolveOverlap(false);
                // When only air changed, the air lines in an existing controls.ini are rewritten
                // in place. A missing file, or one without a "version 2" line, gets a full save
                // instead.
                if (a.airChanged && !a.footChanged) {
                    ControlsLayout layoutSave = a.settings;
                    File legacyFile = new File(layoutSave.directory, "controls.ini");
                    boolean saved;
                    boolean hasExistingContent = legacyFile.isFile();
                    if (!hasExistingContent) {
                        saved = layoutSave.save();
                    } else {
                        boolean hasVersion2 = false;
                        StringBuilder existingContent = new StringBuilder();
                        // Keep every line except the stored air controls, which are written anew below
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(legacyFile), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                String[] tokens = line.trim().split("\\s+");
                                // A line is dropped when its first two tokens are "ctrl air",
                                // whatever spacing it uses.
                                if (tokens.length >= 2 && tokens[0].equals("ctrl") && tokens[1].equals("air")) {
                                    continue;
                                }
                                if (tokens.length >= 2 && tokens[0].equals("version") && tokens[1].equals("2")) {
                                    hasVersion2 = true;
                                }
                                existingContent.append(line).append('\n');
                            }
                        } catch (Exception e) {
                            app.launcher.LauncherUtils.appendLog("controls", "air save: layout not read: " + e.getMessage());
                            Toast.makeText(a, "Không lưu được bố cục (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!hasVersion2) {
                            saved = layoutSave.save();
                        } else {
                            for (ControlItem item : layoutSave.items) {
                                // Excluded air items are left out of the merged file.
                                if ("air".equals(item.mode) && !item.isExcluded()) {
                                    existingContent.append(ControlsLayout.serialize(item));
                                }
                            }
                            saved = layoutSave.saveContent(existingContent.toString());
                        }
                    }
                    // On a failed write, break keeps the editor open and changes unsaved.
                    if (!saved) {
                        Toast.makeText(a, "Không lưu được bố cục (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
                        break;
                    }
                } else if (!a.settings.save()) {
                    Toast.makeText(a, "Không lưu được bố cục (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
                    break;
                }
                app.launcher.LauncherUtils.appendLog("controls", "layout saved");
                Toast.makeText(a, "Đã lưu bố cục điều khiển. Áp dụng khi vào game.", Toast.LENGTH_SHORT).show();
                // Cleared before finish so the activity does not treat the editor as holding
                // unsaved edits.
                a.changed = false;
                a.finish();
                break;
            case 3:
                int i = ControlsEditorActivity.DEFAULT_MODE;
                a.mode = "foot";
                ControlsRadarView ov3 = a.previewView;
                ov3.tabMode = "foot";
                ov3.selected = null;
                ControlsHolder ch2 = ov3.host;
                if (ch2 != null) {
                    ((ControlsEditorActivity) ch2.owner).refreshControls();
                }
                ov3.resolveOverlap(false);
                ov3.placeItem(null, false);
                ov3.invalidate();
                a.refreshControls();
                break;
            case 4:
                int i2 = ControlsEditorActivity.DEFAULT_MODE;
                a.mode = "car";
                ControlsRadarView ov5 = a.previewView;
                ov5.tabMode = "car";
                ov5.selected = null;
                ControlsHolder ch3 = ov5.host;
                if (ch3 != null) {
                    ((ControlsEditorActivity) ch3.owner).refreshControls();
                }
                ov5.resolveOverlap(false);
                ov5.placeItem(null, false);
                ov5.invalidate();
                a.refreshControls();
                break;
            case 5:
                int i3 = ControlsEditorActivity.DEFAULT_MODE;
                a.mode = "air";
                ControlsRadarView ov7 = a.previewView;
                ov7.tabMode = "air";
                ov7.selected = null;
                ControlsHolder ch4 = ov7.host;
                if (ch4 != null) {
                    ((ControlsEditorActivity) ch4.owner).refreshControls();
                }
                ov7.resolveOverlap(false);
                ov7.placeItem(null, false);
                ov7.invalidate();
                a.refreshControls();
                break;
            case 6:
                // Steps are 0.1 either way: 6 shrinks and every other action value grows.
                a.previewView.nudgeScale(-0.1f);
                break;
            default:
                a.previewView.nudgeScale(0.1f);
                break;
        }
    }
}
