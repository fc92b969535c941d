/*
 * Counts started and resumed activities for one ActivityVisibilityTracker and turns those counts
 * into process lifecycle events. On API 29 and above, onActivityPreCreated gives each activity a
 * PostActivityCallbacks that handles the start and resume side. Below API 29, the report fragment
 * found in onActivityCreated receives the tracker's stopRunnable instead.
 */
package app.layout;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

public class ProcessLifecycleCallbacks extends EmptyActivityCallbacks {

    final ActivityVisibilityTracker tracker;

    public ProcessLifecycleCallbacks(ActivityVisibilityTracker lifecycleTracker)
    {
        super();
        this.tracker = lifecycleTracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LifecycleReportFragment fragment = (LifecycleReportFragment) activity.getFragmentManager()
                    .findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag");
            fragment.dispatchListener = this.tracker.stopRunnable;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityVisibilityTracker tracker = this.tracker;
        int count = tracker.resumeCount - 1;
        tracker.resumeCount = count;
        if (count == 0) {
            // Pausing the last resumed activity does not act at once: pauseRunnable runs 700 ms
            // later on the tracker's handler.
            tracker.handler.postDelayed(tracker.pauseRunnable, 700L);
        }
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        activity.registerActivityLifecycleCallbacks(new PostActivityCallbacks(this));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityVisibilityTracker tracker = this.tracker;
        int count = tracker.startCount - 1;
        tracker.startCount = count;
        // ON_STOP is sent only when the last started activity stops while pendingResume is set.
        // Setting pendingPause then lets the next first start send ON_START.
        if (count == 0 && tracker.pendingResume) {
            tracker.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
            tracker.pendingPause = true;
        }
    }
}
