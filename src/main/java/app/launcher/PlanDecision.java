package app.launcher;

import java.util.ArrayList;

/** What a plan decided: grants, vehicles to evict, whether to cancel fetch-ahead, and counts for the log. */
public final class PlanDecision {
    public final ArrayList<Grant> grants = new ArrayList<>();
    public final ArrayList<Integer> evictions = new ArrayList<>();
    public boolean abortAhead;
    public int listedCount;
    public int noRoom;
}
