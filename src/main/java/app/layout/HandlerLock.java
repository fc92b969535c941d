package app.layout;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds a lock object; the no-argument form also creates a main-looper
 * Handler bound to a callback for this instance.
 */
public final class HandlerLock
{
    public final Object lock;
    public static HandlerLock instance;

    public HandlerLock(Object lock)
    {
        super();
        this.lock = lock;
    }

    public HandlerLock()
    {
        super();
        this.lock = new Object();
        // The Handler is not stored; it is only created here, bound to this instance's callback.
        new Handler(Looper.getMainLooper(), new HandlerLockCallback(this));
    }
}
