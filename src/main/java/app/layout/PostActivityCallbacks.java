/*
 * Per-activity callbacks, registered by ProcessLifecycleCallbacks, that pass post-resume and
 * post-start events to the shared ActivityVisibilityTracker.
 */
package app.layout;

import android.app.Activity;

public class PostActivityCallbacks extends EmptyActivityCallbacks {

    final ProcessLifecycleCallbacks outer;

    public PostActivityCallbacks(ProcessLifecycleCallbacks activityCallbacks)
    {
        super();
        this.outer = activityCallbacks;
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        this.outer.tracker.onResume();
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        ActivityVisibilityTracker tracker = this.outer.tracker;
        int count = tracker.startCount + 1;
        tracker.startCount = count;
        // ON_START is sent only when the start count rises from 0 to 1 after onActivityStopped has
        // set pendingPause. A second activity starting alongside the first sends nothing.
        if (count == 1 && tracker.pendingPause) {
            tracker.registry.handleLifecycleEvent(LifecycleEvent.ON_START);
            tracker.pendingPause = false;
        }
    }
}
