package app.launcher;

import java.util.ArrayList;

/**
 * Space left under a plan's budget (budget minus bytes in use minus bytes still due for running
 * downloads). Room is made by evicting the least recently used complete vehicles that the game
 * does not ask for and no download runs for.
 */
public final class SpaceBudget {
    public final DownloadPlan plan;
    public long availableBytes;

    public SpaceBudget(DownloadPlan plan) {
        this.plan = plan;
        this.availableBytes = plan.budgetBytes - plan.usedBytes - plan.pendingTotal;
    }

    /** Takes the entry's bytes from the budget; only a game request may evict to make room. */
    public boolean reserve(PlanEntry entry, boolean forGame, PlanDecision decision) {
        if (entry.downloadBytes > availableBytes && !(forGame && makeRoom(entry.downloadBytes, decision, true))) {
            return false;
        }
        availableBytes -= entry.downloadBytes;
        return true;
    }

    /**
     * Plans evictions until bytes fit, oldest use first; keepEssential spares essential vehicles.
     * When even all candidates are not enough, nothing is evicted and false is returned.
     */
    public boolean makeRoom(long bytes, PlanDecision decision, boolean keepEssential) {
        if (bytes <= availableBytes) {
            return true;
        }
        ArrayList<PlanEntry> candidates = new ArrayList<>();
        for (PlanEntry entry : plan.entries) {
            if (entry.present && !entry.partial && entry.singleBytes > 0 && !(keepEssential && entry.essential)
                    && !plan.wanted.ranks.containsKey(entry.slot) && !decision.evictions.contains(entry.slot)) {
                candidates.add(entry);
            }
        }
        candidates.sort((a, b) -> Long.compare(a.lastUsed, b.lastUsed));
        long freed = 0;
        int count = 0;
        while (count < candidates.size() && availableBytes + freed < bytes) {
            freed += candidates.get(count++).singleBytes;
        }
        if (availableBytes + freed < bytes) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            decision.evictions.add(candidates.get(i).slot);
        }
        availableBytes += freed;
        return true;
    }
}
