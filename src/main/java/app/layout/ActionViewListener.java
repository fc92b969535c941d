package app.layout;

/**
 * Receives both expand and collapse events of an action view.
 */
public interface ActionViewListener {

    /**
     * Called when the action view expands.
     */
    void onActionViewExpanded();

    /**
     * Called when the action view collapses.
     */
    void onActionViewCollapsed();

}
