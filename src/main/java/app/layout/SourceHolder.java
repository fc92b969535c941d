package app.layout;

/**
 * Holds a replaceable source next to a helper fixed at construction.
 */
public final class SourceHolder {
    public SourceInfo        source;
    public final ToastHelper config;

    public SourceHolder(ToastHelper config) {
        this.config = config;
    }
}
