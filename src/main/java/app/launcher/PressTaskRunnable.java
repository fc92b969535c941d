/*
 * Runs one of two delayed touch tasks for a LongPressHelper, chosen by taskType. A value of 0
 * stops the target view's parent from intercepting touches; any other value tries to start
 * forwarding the gesture.
 */
package app.launcher;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public final class PressTaskRunnable implements Runnable {

    public final int taskType;
    public final LongPressHelper owner;

    public PressTaskRunnable(LongPressHelper owner, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.taskType) {
            case 0:
                // A detached view has no parent, and then nothing happens.
                ViewParent targetParent = this.owner.targetView.getParent();
                if (targetParent != null) {
                    targetParent.requestDisallowInterceptTouchEvent(true);
                    return;
                }
                return;
            default:
                LongPressHelper lpHelper = this.owner;
                lpHelper.clearCallbacks();
                View view = lpHelper.targetView;
                if (view.isEnabled()) {
                    // Forwarding starts only for an enabled view that is not long-clickable and
                    // whose onForwardingStarted returns true; otherwise the task ends after
                    // clearing callbacks.
                    if (!view.isLongClickable() && lpHelper.onForwardingStarted()) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        // Cancel the view's own touch handling once forwarding starts.
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                        // Set only after the cancel event has been delivered and recycled.
                        lpHelper.forwarding = true;
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
