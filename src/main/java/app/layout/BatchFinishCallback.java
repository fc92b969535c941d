package app.layout;

import app.launcher.ModelRequest;

/** Counts one finished file of a batch and reports the totals. */
public final class BatchFinishCallback extends BatchProgressCallback {
    public BatchFinishCallback(int total, int lane, long totalBytes, ModelRequest progress, Object lock, int[] done,
            long[] bytesDone) {
        super(total, lane, totalBytes, progress, lock, done, bytesDone);
    }

    public void fileDone() {
        synchronized (lock) {
            done[0]++;
        }
        add(0L);
    }
}
