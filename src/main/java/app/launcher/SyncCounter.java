/*
 * Adds values to a running total kept in the caller-supplied sums and counts arrays. add updates
 * sums[0] and reads counts[0] under the lock, then reports to the listener outside it, with the
 * sum clamped to at least 0: from sums[0] = -5, add(3) stores -2 and reports 0.
 */
package app.launcher;

public final class SyncCounter {
    public final ModelRequest listener;
    public final long totalBytes;
    public final int totalFiles;
    public final long[] sums;
    public final int[] counts;
    public final Object lock;

    public SyncCounter(int totalFiles, long totalBytes, ModelRequest listener, Object lock, int[] counts, long[] sums) {
        this.lock = lock;
        this.sums = sums;
        this.counts = counts;
        this.listener = listener;
        this.totalFiles = totalFiles;
        this.totalBytes = totalBytes;
    }

    public final void add(long bytes) {
        int count;
        long sum;
        synchronized (this.lock) {
            this.sums[0] += bytes;
            sum = this.sums[0];
            count = this.counts[0];
        }
        this.listener.onProgress(true, count, this.totalFiles, Math.max(0L, sum), this.totalBytes);
    }
}
