package app.launcher;

import java.util.Comparator;
import java.util.Map;

/** Orders plan entries by the game's rank, then by list order. */
public final class RankComparator implements Comparator<PlanEntry> {
    public final Map<Integer, Integer> ranks;

    public RankComparator(Map<Integer, Integer> ranks) {
        this.ranks = ranks;
    }

    @Override
    public int compare(PlanEntry a, PlanEntry b) {
        int byRank = Integer.compare(ranks.get(a.slot), ranks.get(b.slot));
        return byRank != 0 ? byRank : Integer.compare(a.tier, b.tier);
    }
}
