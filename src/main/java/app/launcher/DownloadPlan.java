package app.launcher;

import java.util.ArrayList;

/**
 * DownloadCache.summarize's view of the cache for one plan: bytes in use, running downloads, the
 * vehicles (entries) and the earliest retry time; the manager adds the budget, limits and network.
 */
public final class DownloadPlan {
    public WantedList wanted;
    public long usedBytes;
    public long budgetBytes;
    public boolean gameVisible;
    public boolean inForeground;
    public boolean metered;
    /** Bytes still to fetch for running fetch-ahead downloads (the manager adds those fetched). */
    public long aheadBytes;
    public long aheadLimit;
    public long meteredAheadLimit;
    public int activeDownloads;
    public int activeAheadDownloads;
    public int pendingAheadDownloads;
    /** Bytes still to fetch for vehicles with a running download. */
    public long pendingTotal;
    public long nextDueTime = Long.MAX_VALUE;
    public final ArrayList<PlanEntry> entries = new ArrayList<>();
}
