package app.launcher;

/** Vehicles in the list, those with both files on the device, and the bytes the cache holds. */
public final class CacheStats {
    public int total;
    public int present;
    public long bytes;
}
