/*
 * Pairs a fixed directory with a context assigned after construction; volatile makes that write
 * visible to other threads.
 */
package app.launcher;

import android.content.Context;

import java.io.File;

public final class StorageHolder {
    public final File directory;
    public volatile Context context;

    public StorageHolder(File directory) {
        this.directory = directory;
    }
}
