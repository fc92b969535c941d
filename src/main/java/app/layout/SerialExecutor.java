/*
 * Wraps each submitted runnable in a `SwitchRunnable` and queues it under `lock`. `scheduleNext`
 * moves the queue head into `active` and passes it to the delegate. When `active` is null, the
 * next `execute` call starts the chain again.
 */
package app.layout;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Runs queued tasks one at a time on the delegate. */
public final class SerialExecutor implements Executor {
    public final Executor delegate;
    public final Object lock = new Object();
    public final ArrayDeque tasks = new ArrayDeque<>();
    /**
     * Null means nothing is in flight, which is the signal `execute` checks before scheduling.
     */
    public Runnable active;

    public SerialExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void execute(Runnable runnable) {
        synchronized (lock) {
            tasks.add(new SwitchRunnable(this, 0, runnable));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    public final void scheduleNext() {
        synchronized (lock) {
            // `poll` returns null on an empty queue, leaving `active` null and the executor idle.
            active = (Runnable) tasks.poll();
            Runnable runnable = active;
            if (runnable != null) {
                // Handed to the delegate while the lock is still held.
                delegate.execute(runnable);
            }
        }
    }
}
