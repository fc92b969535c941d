package app.layout;

import android.view.View;

import com.dornevio.launcher.ui.ControlsEditorActivity;

/** The editor preview's link back to its activity (kind 8); dims the floating panel while a control is dragged. */
public final class ControlsHolder {
    public final int kind;
    public final Object owner;

    public ControlsHolder(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public void setDragging(boolean dragging) {
        // buttonRow sits in a scroller inside the panel.
        View panel = (View) ((ControlsEditorActivity) owner).buttonRow.getParent().getParent();
        panel.setAlpha(dragging ? 0.25f : 1f);
    }
}
