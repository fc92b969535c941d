/*
 * Runs one of two touch actions for a TouchHandler's view, chosen by kind. Kind 0 stops the parent
 * from intercepting touches, and any other kind may let the view take over a long press.
 */
package app.layout;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public final class ViewTouchTask implements Runnable {
    public final int          kind;
    public final TouchHandler owner;

    public ViewTouchTask(TouchHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ViewParent parent = owner.view.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                }
                break;
            }
            default: {
                TouchHandler touchHandler = owner;
                // Press state is cleared first, and a disabled or long-clickable view stops here.
                touchHandler.resetPressState();
                View view = touchHandler.view;
                if (!view.isEnabled() || view.isLongClickable()) {
                    break;
                }
                if (touchHandler.canStartLongPress()) {
                    // When a long press may start, the parent stops intercepting and the view gets
                    // a synthetic cancel at the current uptime to end its own press handling. The
                    // event is then recycled and handled is set.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // 3 = ACTION_CANCEL
                    MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    touchHandler.handled = true;
                    break;
                }
                break;
            }
        }
    }
}
