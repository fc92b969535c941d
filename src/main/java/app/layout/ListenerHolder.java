/*
 * Holds a view host and two volatile references that other threads see immediately.
 */
package app.layout;

public final class ListenerHolder {
    public final ViewHost host;
    public volatile RecyclerAdapterRef primary;
    public volatile ViewHolderRef secondary;

    public ListenerHolder(ViewHost host) {
        this.host = host;
    }
}
