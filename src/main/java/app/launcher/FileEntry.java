package app.launcher;

import java.util.ArrayList;

/**
 * DownloadCache's record of one file: its spec, the vehicles using it, its state and bytes on
 * disk, and the transfer that owns it while downloading.
 */
public final class FileEntry {
    public FileSpec spec;
    public ArrayList<ManifestLink> links;
    public int state;
    public long bytes;
    public boolean verified;
    public int attempts;
    public long retryAt;
    public int failures;
    public boolean downloading;
    /** The running transfer was granted as a fetch-ahead. */
    public boolean prefetch;
    public DownloadTask task;
    public volatile long sessionBytes;
}
