package app.layout;

import app.launcher.ModelRequest;

/**
 * Adds the bytes of one batch's downloads to the shared counters and reports the running totals to
 * the sync's progress listener, when there is one.
 */
public class BatchProgressCallback {
    public final int total;
    public final int lane;
    public final long totalBytes;
    public final ModelRequest progress;
    public final Object lock;
    public final int[] done;
    public final long[] bytesDone;

    public BatchProgressCallback(int total, int lane, long totalBytes, ModelRequest progress, Object lock, int[] done,
            long[] bytesDone) {
        this.total = total;
        this.lane = lane;
        this.totalBytes = totalBytes;
        this.progress = progress;
        this.lock = lock;
        this.done = done;
        this.bytesDone = bytesDone;
    }

    /** Counts bytes written; a negative value takes back the bytes of a failed attempt. */
    public void add(long bytes) {
        int files;
        long sum;
        synchronized (lock) {
            bytesDone[0] += bytes;
            files = done[0];
            sum = Math.max(0L, bytesDone[0]);
        }
        if (progress != null) progress.onProgress(true, files, total, sum, totalBytes);
    }
}
