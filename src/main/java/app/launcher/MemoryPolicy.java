package app.launcher;

/**
 * The list's download policy: vehicles whose tier is below tier are essential; maxBytes caps the
 * cache; aheadBytes and meteredAheadBytes cap fetching ahead on any and on a metered network.
 */
public final class MemoryPolicy {
    public final int tier;
    public final long maxBytes;
    public final long aheadBytes;
    public final long meteredAheadBytes;

    public MemoryPolicy(int tier, long maxBytes, long aheadBytes, long meteredAheadBytes) {
        this.tier = tier;
        this.maxBytes = maxBytes;
        this.aheadBytes = aheadBytes;
        this.meteredAheadBytes = meteredAheadBytes;
    }
}
