package app.layout;

/** Marks the ApiClient of one splash version check with that check's request id. */
public final class VersionCallback {
    public final int requestId;

    public VersionCallback(int requestId) {
        this.requestId = requestId;
    }
}
