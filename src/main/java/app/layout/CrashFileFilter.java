package app.layout;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks files in the crash folder. Kind 1: the reports waiting for upload, every ".txt" file.
 */
public final class CrashFileFilter implements FileFilter {
    public final int kind;

    public CrashFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".txt");
    }
}
