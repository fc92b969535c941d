package app.launcher;

import java.util.Comparator;

/**
 * kind 4: file snapshots, essential first, then by lowest tier; kind 5: file snapshots, oldest
 * check first; kind 6: plan entries, cheapest download first, then by list order.
 */
public final class IndexedComparator implements Comparator<Object> {
    public final int kind;

    public IndexedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object left, Object right) {
        if (kind == 6) {
            PlanEntry a = (PlanEntry) left;
            PlanEntry b = (PlanEntry) right;
            int byBytes = Long.compare(a.downloadBytes, b.downloadBytes);
            return byBytes != 0 ? byBytes : Integer.compare(a.tier, b.tier);
        }
        FileStatus a = (FileStatus) left;
        FileStatus b = (FileStatus) right;
        if (kind == 5) {
            return Long.compare(a.lastUsed, b.lastUsed);
        }
        if (a.required != b.required) {
            return a.required ? -1 : 1;
        }
        return Integer.compare(a.best, b.best);
    }
}
