package app.layout;

import android.app.Service;

/**
 * Base class for the app's services.
 */
public abstract class BaseService extends Service {

    public static final int DEFAULT_FLAGS;

    static {
        // Always zero, assigned in the static block.
        DEFAULT_FLAGS = 0;
    }

    public BaseService() {
        super();
    }
}
