/*
 * Threads are named from kind and a running count; the third thread of kind 14 is
 * "gn-vehicle-14-3".
 */
package app.launcher;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads for the manager's executor, at the fetcher's priority. */
public final class IndexedThreadFactory implements ThreadFactory {
    public final int kind;
    public final VehicleCacheManager manager;
    private final AtomicInteger count = new AtomicInteger();

    public IndexedThreadFactory(int kind, VehicleCacheManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "gn-vehicle-" + kind + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        // The priority is one above threadPriorityBase but never above NORM_PRIORITY: a base of 3
        // gives 4, and a base of 5 gives 5.
        thread.setPriority(Math.min(Thread.NORM_PRIORITY, manager.threadPriorityBase + 1));
        return thread;
    }
}
