package app.launcher;

import java.util.ArrayList;
import java.util.List;

/** Vehicle ids added and removed between two lists, and the old specs of files removed or changed. */
public final class DiffResult {
    public final List addedIds;
    public final List removedIds;
    public final List removedFiles;
    public final List changedFiles;

    public DiffResult(int capacity) {
        addedIds = new ArrayList(capacity);
        removedIds = new ArrayList(capacity);
        removedFiles = new ArrayList(capacity);
        changedFiles = new ArrayList(capacity);
    }

    public boolean isEmpty() {
        return addedIds.isEmpty() && removedIds.isEmpty() && removedFiles.isEmpty() && changedFiles.isEmpty();
    }
}
