package app.layout;

import java.io.File;
import java.util.Comparator;

/**
 * Orders lists by kind. Kind 0: crash report files, oldest first (by last change, then name).
 * Kinds 2 and 3 (GameFiles) belong to the play flow.
 */
public final class ByteArrayComparator implements Comparator<Object> {
    public final int kind;

    public ByteArrayComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        File fa = (File) a;
        File fb = (File) b;
        int byTime = Long.compare(fa.lastModified(), fb.lastModified());
        return byTime != 0 ? byTime : fa.getName().compareTo(fb.getName());
    }
}
