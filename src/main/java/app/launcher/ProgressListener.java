package app.launcher;

/** Byte progress of DownloadCache.download: bytes written, and bytes dropped when a part is discarded. */
public interface ProgressListener {
    void onResumed(long dropped);

    void onWritten(long bytes);
}
