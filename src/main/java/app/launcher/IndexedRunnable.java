/*
 * A job either hash-checks the file on disk or downloads it. For a download, each chunk's bytes go
 * to bytesPrefetched or to bytesFetchedForGame, depending on the job's prefetch flag. A
 * cancellation ends the job without a retry or an error count.
 */
package app.launcher;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * kind 14: runs a granted file job on the manager's executor. A failure schedules the file's next
 * try; the job always releases its entry and wakes the fetcher.
 */
public final class IndexedRunnable implements Runnable {
    public final VehicleCacheManager manager;
    public final int kind;
    public final DownloadJob job;

    public IndexedRunnable(VehicleCacheManager manager, int kind, DownloadJob job) {
        this.manager = manager;
        this.kind = kind;
        this.job = job;
    }

    @Override
    public void run() {
        DownloadCache store = manager.store;
        try {
            if (job.verify) {
                store.verifyExisting(job.file, job.task, manager.monotonicMillis());
            } else {
                // The counter is chosen once per job, so every chunk of one download goes to the
                // same total.
                AtomicLong counter = job.prefetch ? manager.bytesPrefetched : manager.bytesFetchedForGame;
                store.download(job.file, manager.currentListName, null, job.task, bytes -> counter.addAndGet(bytes));
            }
        } catch (CancelledException ignored) {
        } catch (IOException | RuntimeException failure) {
            // Every failure schedules a retry, but only a true result from scheduleRetry writes
            // the log line.
            if (store.scheduleRetry(job.file, manager.monotonicMillis())) {
                manager.logMessage(job.file.path + " failed 3 times: " + failure.getMessage());
            }
            synchronized (manager.stateLock) {
                manager.errorCount++;
            }
        } finally {
            store.endDownload(job.file, job.task);
            synchronized (manager.stateLock) {
                // Setting wakeRequested under the lock makes the fetcher skip its next wait, so it
                // can grant new jobs at once.
                manager.runningCount--;
                manager.scanPending = true;
                manager.wakeRequested = true;
                manager.stateLock.notifyAll();
            }
        }
    }
}
