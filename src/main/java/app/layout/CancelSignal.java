/*
 * Holds a cancellation flag and one listener. setCancelListener blocks while waiting is set, then
 * swaps in the new listener and, if cancellation has already happened, fires it straight away.
 */
package app.layout;

public final class CancelSignal {
    public boolean cancelled;
    public CancelListener cancelListener;
    public boolean waiting;

    public final void setCancelListener(CancelListener listener) {
        synchronized (this) {
            // Interrupts are swallowed, so the loop keeps waiting until it sees waiting as false.
            while (this.waiting) {
                try {
                    wait();
                }
                catch (InterruptedException interruptedException) {}
            }
            if (this.cancelListener == listener) {
                return;
            }
            this.cancelListener = listener;
            if (!this.cancelled || listener == null) {
                return;
            }
        }
        // already cancelled: notify the new listener outside the lock
        listener.onCancel();
    }
}
