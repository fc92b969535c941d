package app.layout;

/**
 * Limits how many tasks run at once on [delegate] to [maxWorkers].
 * Pending tasks wait in a FIFO queue that the workers drain; after 16 tasks
 * a worker hands itself back to [delegate] if the delegate asks for a dispatch.
 */
public final class BoundedTaskDispatcher extends TaskDispatcher implements Runnable, DelaySupport {
    public final TaskDispatcher delegate;
    public final int maxWorkers;
    public final TaskQueue taskQueue = new TaskQueue();
    public final Object lock = new Object();
    private volatile int runningWorkers = 0;

    public BoundedTaskDispatcher(TaskDispatcher delegate, int maxWorkers) {
        this.delegate = delegate;
        this.maxWorkers = maxWorkers;
        if ((delegate instanceof DelaySupport ? (DelaySupport) delegate : null) == null) {
            // Without delay support on the delegate, the default one is touched so it gets initialised.
            int defaultDelay = DefaultDelay.value;
        }
    }

    @Override
    public void dispatch(TaskContext context, Runnable block) {
        // The task is queued before the worker count is checked, so a running worker can pick it
        // up when no new worker starts.
        taskQueue.add(block);
        // This unlocked check is only a fast path; the count is tested again under the lock before
        // it is raised.
        if (runningWorkers >= maxWorkers) return;
        synchronized (lock) {
            if (runningWorkers >= maxWorkers) return;
            runningWorkers++;
        }
        // The dispatcher itself is the runnable, so the delegate runs one more worker loop.
        delegate.dispatch(this, this);
    }

    @Override
    public void run() {
        while (true) {
            int tasksRun = 0;
            while (true) {
                Runnable task = (Runnable) taskQueue.poll();
                if (task == null) break;
                try {
                    task.run();
                } catch (Throwable throwable) {
                    // Task failures are reported and the loop continues, so one bad task does not
                    // stop the worker.
                    TaskErrors.handle(throwable);
                }
                tasksRun++;
                // Yielding hands this worker's slot to the new dispatch, so runningWorkers is not
                // decremented.
                if (tasksRun >= 16 && delegate.isDispatchNeeded()) {
                    delegate.dispatch(this, this);
                    return;
                }
            }
            synchronized (lock) {
                // The queue is rechecked under the lock after giving up the slot. A task added
                // just after poll() returned null, while dispatch saw all slots taken, is then
                // still run.
                runningWorkers--;
                if (taskQueue.size() == 0) return;
                runningWorkers++;
            }
        }
    }
}
