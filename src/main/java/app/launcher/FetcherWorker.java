package app.launcher;

/**
 * The fetcher thread's loop: one runCycle, then a wait on stateLock until woken or the poll
 * interval passes (ten times longer while neither the game nor the launcher is visible).
 */
public final class FetcherWorker implements Runnable {
    public final VehicleCacheManager manager;
    public volatile boolean stopped;
    public Thread thread;

    public FetcherWorker(VehicleCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (!stopped) {
            boolean idle;
            try {
                idle = VehicleCacheManager.runCycle(manager, this);
            } catch (Throwable failure) {
                manager.logMessage("fetcher cycle failed: " + failure);
                idle = false;
            }
            synchronized (manager.stateLock) {
                if (stopped) {
                    return;
                }
                if (!manager.wakeRequested) {
                    try {
                        manager.stateLock.wait(idle ? manager.poll * 10 : manager.poll);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
                manager.wakeRequested = false;
            }
        }
    }
}
