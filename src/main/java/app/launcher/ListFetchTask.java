/*
 * The network fetch runs outside stateLock, so the lock is not held while waiting on the server.
 * The outcome is then handed over under the lock: fetchRunning is always cleared, and a result
 * that is not outdated wakes the fetcher.
 */
package app.launcher;

import app.layout.AnimationHolder;

/**
 * Fetches the vehicle list for runCycle and hands it over as the pending list, unless a stop made
 * its generation outdated; a failure counts toward the backoff.
 */
public final class ListFetchTask implements Runnable {
    public final VehicleCacheManager manager;
    public final int generation;
    public final boolean scheduled;

    public ListFetchTask(VehicleCacheManager manager, int generation, boolean scheduled) {
        this.manager = manager;
        this.generation = generation;
        this.scheduled = scheduled;
    }

    @Override
    public void run() {
        AnimationHolder list = null;
        Throwable failure = null;
        try {
            list = LauncherUtils.fetchVehicleManifest();
        } catch (Throwable t) {
            failure = t;
        }
        synchronized (manager.stateLock) {
            manager.fetchRunning = false;
            // An outdated result is dropped without counting a failure and without waking the
            // fetcher.
            if (generation != manager.generation) {
                return;
            }
            if (failure != null) {
                // On failure, any earlier pendingRequest is left as it was.
                manager.failureCount++;
            } else {
                manager.pendingRequest = list;
                manager.pendingTime = manager.monotonicMillis();
                manager.pendingScheduled = scheduled;
            }
            manager.wakeRequested = true;
            manager.stateLock.notifyAll();
        }
        if (failure != null) {
            // The log is written after the lock is released.
            manager.logMessage("list not loaded: " + failure.getMessage());
        }
    }
}
