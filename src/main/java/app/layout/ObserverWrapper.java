/*
 * Tracks whether one observer is active and keeps the dispatcher's field c in step: setActive
 * changes c by one only when the active flag actually flips, and calls host.c(this) on activation.
 */
package app.layout;

public abstract class ObserverWrapper {

    public final androidx.lifecycle.c dispatcher;
    public boolean active;
    public int version;
    public final ControlsHolder observer;

    public ObserverWrapper(androidx.lifecycle.c dispatcher, ControlsHolder observer) {
        this.dispatcher = dispatcher;
        this.version = -1;
        this.observer = observer;
    }

    public abstract boolean shouldBeActive();

    public void onActivated() {
    }

    public final void setActive(boolean newActive) {
        if (newActive != active) {
            active = newActive;
            int delta = newActive ? 1 : -1;

            androidx.lifecycle.c host = dispatcher;
            int current = host.c;
            host.c += delta;

            // While d is held true, the loop rereads c until two reads agree (for example 2, then
            // 3, then 3). The finally block clears d on any exit.
            if (!host.d) {
                host.d = true;
                try {
                    while (true) {
                        int after = host.c;
                        if (current == after) break;
                        current = after;
                    }
                } finally {
                    host.d = false;
                }
            }

            if (active) {
                host.c(this);
            }
        }
    }
}
