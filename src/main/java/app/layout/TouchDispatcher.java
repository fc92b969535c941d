/*
 * Touch listener whose action depends on kind. Kind 0 treats target as a DropDownPopup, schedules
 * its resize task on a press inside the popup and always returns false, so the event is never
 * consumed. Other kinds forward events to a GestureDetector only while the touched view is
 * checked.
 */
package app.layout;

public final class TouchDispatcher implements android.view.View.OnTouchListener {
    public final int kind;
    public final java.lang.Object target;

    public TouchDispatcher(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(android.view.View v, android.view.MotionEvent event) {
      switch (kind) {
        case 0 -> {
            int action = event.getAction();
            var x = (int) event.getX();
            var y = (int) event.getY();

            var dropDown = (DropDownPopup) target;
            PopupResizeTask task = dropDown.resizeTask;
            android.os.Handler handler = dropDown.handler;

            if (action == android.view.MotionEvent.ACTION_DOWN) {
                // Coordinates are relative to the touched view but are compared with the popup's
                // size; the task is posted to run 250 ms later.
                if (dropDown.popup != null && dropDown.popup.isShowing() && x >= 0 && x < dropDown.popup.getWidth() && y >= 0 && y < dropDown.popup.getHeight()) {
                    handler.postDelayed(task, 250L);
                    return false;
                }
            }
            if (action == android.view.MotionEvent.ACTION_UP) {
                // A release removes any pending task, so a press released within 250 ms never runs
                // it.
                handler.removeCallbacks(task);
            }
            return false;
        }
        default -> {
            return ((android.widget.Checkable)v).isChecked() ? ((android.view.GestureDetector)target).onTouchEvent(event) : false;
        }
      }
    }
}
