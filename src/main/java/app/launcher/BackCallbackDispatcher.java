/*
 * Routes a back gesture to one target: kind 0 casts the target to Navigator and calls
 * navigateBack, and any other kind runs it as a Runnable.
 */
package app.launcher;

import android.window.OnBackInvokedCallback;

public final class BackCallbackDispatcher implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    public BackCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0:
                ((Navigator) target).navigateBack();
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
