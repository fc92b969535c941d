/*
 * Counts activity resumes and reacts when the count goes from zero to one. The first time, it
 * hands ON_RESUME to `registry` and clears `pendingResume`. On later first-resumes it removes
 * `pauseRunnable` from `handler`. `getLifecycle` exposes the same `registry` that receives the
 * events.
 */
package app.layout;

import android.os.Handler;

public final class ActivityVisibilityTracker implements LifecycleProvider {
    public static final ActivityVisibilityTracker INSTANCE = new ActivityVisibilityTracker();

    public Handler handler;
    public int startCount = 0;
    public int resumeCount = 0;
    /**
     * Starts true, so the very first resume goes to the registry and returns before `handler` is
     * touched.
     */
    public boolean pendingResume = true;
    public boolean pendingStop = true;
    public final androidx.lifecycle.b registry = new androidx.lifecycle.b(this);

    public final IndexedRunnable pauseRunnable = new IndexedRunnable(10, this);

    public final IndexedCallback activityCallback = new IndexedCallback(23, this);

    /** On the first resumed activity, dispatches a pending resume or cancels the pending pause. */
    public final void onActivityResumeEvent() {
        if (++resumeCount == 1) {
            if (pendingResume) {
                registry.e(LifecycleEvent.ON_RESUME);
                pendingResume = false;
                return;
            }
            // Reached only after `pendingResume` is false, so `handler` must have been assigned by
            // then; it is null until something sets it.
            handler.removeCallbacks(pauseRunnable);
        }
    }

    @Override
    public final LifecycleBase getLifecycle() {
        return registry;
    }
}
