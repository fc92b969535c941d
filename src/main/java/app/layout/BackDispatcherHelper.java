/*
 * Registers a back callback on the platform dispatcher at overlay priority, so it is offered back
 * events ahead of default-priority callbacks.
 */
package app.layout;

import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatcherHelper {
    /** Registers with overlay priority (1000000). */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
