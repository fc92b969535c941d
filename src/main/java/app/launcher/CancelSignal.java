/*
 * Records a cancelled state and the listener to tell. setCancelListener waits while inProgress is
 * set, then swaps the listener, and if already cancelled calls the new one outside the lock.
 */
package app.launcher;

public final class CancelSignal {
    public boolean cancelled;
    public CancelListener cancelListener;
    public boolean inProgress;

    public final void setCancelListener(CancelListener listener) {
        synchronized (this) {
            while (this.inProgress) {
                try {
                    // Interrupts are swallowed, and the loop re-checks inProgress after each
                    // wake-up.
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            // Setting the same listener again returns without a callback.
            if (this.cancelListener != listener) {
                this.cancelListener = listener;
                if (this.cancelled && listener != null) {
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        // Already cancelled: notify the new listener outside the lock.
        listener.onCancel();
    }
}
