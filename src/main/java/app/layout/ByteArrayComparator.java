package app.layout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

/**
 * Orders lists by kind. Kind 0: crash report files, oldest first (by last change, then name).
 * Kinds 2 and 3 (GameFiles) belong to the play flow, both by the paths' UTF-8 bytes: kind 2, the
 * foreign FileEntry list, in that order; kind 3, the folder paths, in reverse, so that a folder's
 * contents come before the folder itself when they are deleted one by one.
 */
public final class ByteArrayComparator implements Comparator<Object> {
    public final int kind;

    public ByteArrayComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        if (kind == 2) return compareBytes(((FileEntry) a).path, ((FileEntry) b).path);
        if (kind == 3) return compareBytes((String) b, (String) a);
        File fa = (File) a;
        File fb = (File) b;
        int byTime = Long.compare(fa.lastModified(), fb.lastModified());
        return byTime != 0 ? byTime : fa.getName().compareTo(fb.getName());
    }

    private static int compareBytes(String a, String b) {
        byte[] x = a.getBytes(StandardCharsets.UTF_8);
        byte[] y = b.getBytes(StandardCharsets.UTF_8);
        for (int i = 0, n = Math.min(x.length, y.length); i < n; i++) {
            if (x[i] != y[i]) return (x[i] & 0xff) - (y[i] & 0xff);
        }
        return x.length - y.length;
    }
}
