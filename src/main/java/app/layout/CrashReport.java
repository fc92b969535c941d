package app.layout;

/**
 * The last crash report kept on this device: its text and the crash time in epoch milliseconds
 * (0 when unknown).
 */
public final class CrashReport {
    public final Object text;
    public final long timestamp;

    public CrashReport(String text, long timestamp) {
        this.text = text;
        this.timestamp = timestamp;
    }
}
