/*
 * Delivers a request result either to one AnimationHolder (kind 0) or to every callback waiting
 * under a string key in PendingRequests, removing that key so each waiting list is delivered at
 * most once.
 */
package app.layout;

import java.util.ArrayList;

public final class CallbackDispatcher implements ResultCallback {
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object result) {
        switch (this.kind) {
            case 0:
                break;
            default:
                RequestResult resultData = (RequestResult) result;
                Object lock = PendingRequests.lock;
                ArrayList callbacks;
                synchronized (lock) {
                    // A missing key means the list was already delivered or was never registered,
                    // so nothing runs.
                    callbacks = (ArrayList) PendingRequests.replies.getOrDefault((String) this.target, null);
                    if (callbacks == null) {
                        return;
                    }
                    PendingRequests.replies.remove((String) this.target);
                }
                // callbacks run outside the lock
                for (int i = 0; i < callbacks.size(); i++) {
                    ((ResultCallback) callbacks.get(i)).accept(resultData);
                }
                return;
        }
        RequestResult info = (RequestResult) result;
        // A null result is replaced by RequestResult(-3), so onResult always receives an object.
        if (info == null) {
            info = new RequestResult(-3);
        }
        ((AnimationHolder) this.target).onResult(info);
    }
}
