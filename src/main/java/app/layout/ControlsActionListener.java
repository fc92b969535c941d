/*
 * Handles several buttons of the controls editor with one listener class, choosing behaviour by
 * the action code given at construction. Code 0 resets the current mode's controls to their
 * defaults, 1 asks the activity to confirm discarding, 2 saves and closes, 3 to 5 switch the tab
 * to foot, car or air, 6 calls nudgeScale with -0.1, and any other code calls it with +0.1. Every
 * mode change or reset is followed by the same preview refresh: set tabMode, clear the selection,
 * refresh the host, resolve overlaps, place, redraw. When only air controls changed and
 * controls.ini already exists, saving rewrites just the air lines inside it.
 */
package app.layout;

import android.view.View;
import android.widget.Toast;

import com.dornevio.launcher.ui.ControlsEditorActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ControlsActionListener implements View.OnClickListener {

    /**
     * Fixed per button; values outside 0 to 6 fall through to the default branch.
     */
    public final int action;
    public final ControlsEditorActivity activity;

    public ControlsActionListener(ControlsEditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (this.action) {
            case 0:
                ControlsLayout layout = activity.settings;
                String mode = activity.mode;
                // Only items of the current mode are reset; items of other modes keep their
                // positions and scale.
                for (ControlItem c : layout.items) {
                    if (c.mode.equals(mode)) {
                        c.customPosition = false;
                        c.x = c.defaultX;
                        c.y = c.defaultY;
                        c.scale = 1.0f;
                        c.offset = 0;
                    }
                }
                // The reset lives only in memory until action 2 saves it.
                activity.markChanged();
                ControlsRadarView preview = activity.previewView;
                preview.tabMode = activity.mode;
                // The selection is cleared so no control stays selected across the reset.
                preview.selected = null;
                ControlsHolder host = preview.host;
                if (host != null) {
                    ((ControlsEditorActivity) host.owner).refreshControls();
                }
                preview.resolveOverlap(false);
                preview.placeItem(null, false);
                preview.invalidate();
                // Any mode other than foot or air gets the third label in the message.
                Toast.makeText(activity, "Đã đặt lại " + ("foot".equals(activity.mode) ? "ĐI BỘ" : "air".equals(activity.mode) ? "MÁY BAY" : "TRONG XE") + " về mặc định. Bấm LƯU để giữ.", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                activity.confirmDiscard();
                break;
            case 2:
                // Overlaps are resolved before writing, so the stored positions are the resolved
                // ones.
                activity.previewView.resolveOverlap(false);
                // The partial rewrite depends only on the air and foot flags.
                if (activity.airChanged && !activity.footChanged) {
                    ControlsLayout layoutSave = activity.settings;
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
                            Toast.makeText(activity, "Không lưu được bố cục (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Without a version 2 line the kept content is discarded and a full save
                        // runs instead.
                        if (!hasVersion2) {
                            saved = layoutSave.save();
                        } else {
                            // The current air items that are not excluded are appended after the
                            // kept lines.
                            for (ControlItem item : layoutSave.items) {
                                if ("air".equals(item.mode) && !item.isExcluded()) {
                                    existingContent.append(ControlsLayout.serialize(item));
                                }
                            }
                            saved = layoutSave.saveContent(existingContent.toString());
                        }
                    }
                    // A failed save breaks out before the success path, keeping the editor open
                    // and changed unchanged.
                    if (!saved) {
                        Toast.makeText(activity, "Không lưu được bố cục (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
                        break;
                    }
                } else if (!activity.settings.save()) {
                    Toast.makeText(activity, "Không lưu được bố cục (bộ nhớ máy). Thử lại sau.", Toast.LENGTH_LONG).show();
                    break;
                }
                app.launcher.LauncherUtils.appendLog("controls", "layout saved");
                Toast.makeText(activity, "Đã lưu bố cục điều khiển. Áp dụng khi vào game.", Toast.LENGTH_SHORT).show();
                // changed is cleared only after a successful save, just before the activity
                // closes.
                activity.changed = false;
                activity.finish();
                break;
            case 3:
                // The activity's mode is set before the preview refresh; cases 4 and 5 differ only
                // in the mode string.
                activity.mode = "foot";
                ControlsRadarView footPreview = activity.previewView;
                footPreview.tabMode = "foot";
                footPreview.selected = null;
                ControlsHolder footHost = footPreview.host;
                if (footHost != null) {
                    ((ControlsEditorActivity) footHost.owner).refreshControls();
                }
                footPreview.resolveOverlap(false);
                footPreview.placeItem(null, false);
                footPreview.invalidate();
                activity.refreshControls();
                break;
            case 4:
                activity.mode = "car";
                ControlsRadarView carPreview = activity.previewView;
                carPreview.tabMode = "car";
                carPreview.selected = null;
                ControlsHolder carHost = carPreview.host;
                if (carHost != null) {
                    ((ControlsEditorActivity) carHost.owner).refreshControls();
                }
                carPreview.resolveOverlap(false);
                carPreview.placeItem(null, false);
                carPreview.invalidate();
                activity.refreshControls();
                break;
            case 5:
                activity.mode = "air";
                ControlsRadarView airPreview = activity.previewView;
                airPreview.tabMode = "air";
                airPreview.selected = null;
                ControlsHolder airHost = airPreview.host;
                if (airHost != null) {
                    ((ControlsEditorActivity) airHost.owner).refreshControls();
                }
                airPreview.resolveOverlap(false);
                airPreview.placeItem(null, false);
                airPreview.invalidate();
                activity.refreshControls();
                break;
            case 6:
                // Cases 6 and default step the scale by the same 0.1 in opposite directions.
                activity.previewView.nudgeScale(-0.1f);
                break;
            default:
                activity.previewView.nudgeScale(0.1f);
                break;
        }
    }
}
