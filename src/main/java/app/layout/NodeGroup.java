package app.layout;

import java.util.ArrayList;

public abstract class NodeGroup extends ConstraintWidget {
    /**
     * Fixed capacity of four; only the first childCount entries are valid, so loops must stop at
     * childCount.
     */
    public ConstraintWidget[] children = new ConstraintWidget[4];
    public int childCount = 0;

    /**
     * Adds each child to the state's widget list once, then passes every
     * child to {@link LauncherUtils#addToWidgetChain}.
     */
    public final void addChildren(int side, RenderState renderState, ArrayList list) {
        for (int i = 0; i < this.childCount; i++) {
            ConstraintWidget child = this.children[i];
            ArrayList widgets = renderState.widgets;
            if (!widgets.contains(child)) {
                widgets.add(child);
            }
        }
        // Runs after the first loop so every child is already in the widget list before any
        // chaining starts.
        for (int i = 0; i < this.childCount; i++) {
            LauncherUtils.addToWidgetChain(this.children[i], side, list, renderState);
        }
    }

    /** Does nothing here; subclasses may override. */
    public void reset() {
    }
}
