/*
 * Several workers run this loop over one queue and share the index counter, abort flag, result and
 * progress arrays. Each claims a distinct index with getAndIncrement, so no file is taken by two
 * threads. Shared counts, the failed list and lastError change only under progressLock, while
 * failures is atomic. Every file a worker actually begins adds one to doneFiles, whether it
 * succeeded or failed.
 */
package app.launcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One of loadList's download threads: takes the next file of the queue until it is empty or the
 * load aborts, downloads it with byte progress through a SyncCounter, and records fetched files
 * and failures.
 */
public final class EssentialFetchWorker implements Runnable {
    public final VehicleCacheManager manager;
    public final AtomicInteger next;
    public final int total;
    public final ArrayList<FileSpec> queue;
    public final AtomicBoolean abort;
    public final Object progressLock;
    public final long[] doneBytes;
    public final int[] doneFiles;
    public final LoadResult result;
    public final ModelRequest callback;
    public final long totalBytes;
    public final String baseUrl;
    public final AtomicInteger failures;
    public final ArrayList<String> failed;
    public final String[] lastError;

    public EssentialFetchWorker(VehicleCacheManager manager, AtomicInteger next, int total, ArrayList<FileSpec> queue,
            AtomicBoolean abort, Object progressLock, long[] doneBytes, int[] doneFiles, LoadResult result,
            ModelRequest callback, long totalBytes, String baseUrl, AtomicInteger failures, ArrayList<String> failed,
            String[] lastError) {
        this.manager = manager;
        this.next = next;
        this.total = total;
        this.queue = queue;
        this.abort = abort;
        this.progressLock = progressLock;
        this.doneBytes = doneBytes;
        this.doneFiles = doneFiles;
        this.result = result;
        this.callback = callback;
        this.totalBytes = totalBytes;
        this.baseUrl = baseUrl;
        this.failures = failures;
        this.failed = failed;
        this.lastError = lastError;
    }

    @Override
    public void run() {
        DownloadCache store = manager.store;
        // Each worker has its own counter, but all counters write into the same doneFiles and
        // doneBytes arrays and report through the same callback.
        SyncCounter counter = new SyncCounter(total, totalBytes, callback, progressLock, doneFiles, doneBytes);
        ProgressListener progress = new ProgressListener() {
            @Override
            public void onResumed(long dropped) {
                // Bytes reported as dropped on resume are taken back out of the running byte
                // total.
                counter.add(-dropped);
            }

            @Override
            public void onWritten(long bytes) {
                counter.add(bytes);
            }
        };
        int index;
        // abort is read before an index is claimed, so after an abort no new file starts; files
        // already running finish.
        while (!abort.get() && (index = next.getAndIncrement()) < total) {
            FileSpec file = queue.get(index);
            DownloadTask task = store.beginDownload(file);
            // A null task means beginDownload did not hand the file over; it is skipped before the
            // try, so it counts neither as fetched nor in doneFiles.
            if (task == null) {
                continue;
            }
            try {
                store.download(file, baseUrl, progress, task, null);
                synchronized (progressLock) {
                    result.fetched++;
                    result.bytes += file.size;
                }
            } catch (IOException failure) {
                failures.incrementAndGet();
                synchronized (progressLock) {
                    failed.add(file.path);
                    // Only the most recent failure message is kept.
                    lastError[0] = failure.getMessage();
                }
            } finally {
                // The file is released on success and on failure alike.
                store.endDownload(file, task);
                synchronized (progressLock) {
                    doneFiles[0]++;
                }
                // Adding zero bytes still reports progress, so the callback sees the new doneFiles
                // count.
                counter.add(0);
            }
        }
    }
}
