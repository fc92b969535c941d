package app.launcher;

/** Size, mtime and crc of a checked file as kept in cache-index.json, and when it was checked (seconds). */
public final class IndexRecord {
    public final long size;
    public final long mtime;
    public final long crc;
    public final long at;

    public IndexRecord(long size, long mtime, long crc, long at) {
        this.size = size;
        this.mtime = mtime;
        this.crc = crc;
        this.at = at;
    }
}
