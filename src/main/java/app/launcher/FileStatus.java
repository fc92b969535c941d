package app.launcher;

/**
 * A snapshot of one cached file: its spec and state, whether an essential vehicle uses it, the
 * lowest tier of its vehicles, when it was last checked (seconds), whether it was hash-checked in
 * this process, and its bytes on disk.
 */
public final class FileStatus {
    public final FileSpec file;
    public final int state;
    public final boolean required;
    public final int best;
    public final long lastUsed;
    public final boolean verified;
    public final long presentBytes;

    public FileStatus(FileSpec file, int state, boolean required, int best, long lastUsed, boolean verified,
            long presentBytes) {
        this.file = file;
        this.state = state;
        this.required = required;
        this.best = best;
        this.lastUsed = lastUsed;
        this.verified = verified;
        this.presentBytes = presentBytes;
    }
}
