package app.launcher;

/**
 * One vehicle in a DownloadPlan: both files complete (present) and hash-checked in this process
 * (current), files a job may start for (missingFiles) and their bytes to fetch (downloadBytes),
 * bytes still missing (remainingBytes), bytes only this vehicle uses (singleBytes), a running
 * download (partial) and its last use.
 */
public final class PlanEntry {
    public final int slot;
    public final int tier;
    public final boolean essential;
    public boolean present;
    public boolean current;
    public boolean partial;
    public int missingFiles;
    public long downloadBytes;
    public long remainingBytes;
    public long singleBytes;
    public long lastUsed;

    public PlanEntry(int slot, int tier, boolean essential) {
        this.slot = slot;
        this.tier = tier;
        this.essential = essential;
    }
}
