package app.layout;

/**
 * Two shapes in one class, like InstallJournal. The update shape (manifest, size, startMs) is what
 * the full check found and startPendingUpdate applies. The tracker shape (file, listener, progress,
 * received) counts the bytes of one download attempt of one object.
 */
public final class PendingUpdate {
    public final Object manifest;
    public final long size;
    public final long startMs;

    public final ManifestFile file;
    public final app.launcher.ResultListener listener;
    public final BackdropCallback progress;
    public long received;

    public PendingUpdate(Object manifest, long size, long startMs) {
        this.manifest = manifest;
        this.size = size;
        this.startMs = startMs;
        this.file = null;
        this.listener = null;
        this.progress = null;
    }

    public PendingUpdate(ManifestFile file, app.launcher.ResultListener listener, BackdropCallback progress) {
        this.manifest = null;
        this.size = file.size;
        this.startMs = 0L;
        this.file = file;
        this.listener = listener;
        this.progress = progress;
    }
}
