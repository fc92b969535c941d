/*
 * An abstract task dispatcher that is also a context element registered under FocusHost.KEY;
 * subclasses supply dispatch. get and minusKey accept either that plain key or a KeyWrapper whose
 * key or rootKey matches this element's key, and the wrapper's KeyFactory then decides the
 * element.
 */
package app.layout;

public abstract class TaskDispatcher extends ContextBase implements TaskInterceptor {
    /**
     * The shared wrapper over FocusHost.KEY, with KeyFactory.INSTANCE as its element lookup.
     */
    public static final KeyWrapper Key = new KeyWrapper(FocusHost.KEY, KeyFactory.INSTANCE);

    /**
     * Every dispatcher except an ImmediateDispatcher reports that dispatch is needed.
     */
    public boolean isDispatchNeeded() {
        if (!(this instanceof ImmediateDispatcher)) {
            return true;
        }
        return false;
    }

    public abstract void dispatch(TaskContext context, Runnable block);

    public TaskDispatcher() {
        super(FocusHost.KEY);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        LauncherUtils.checkParameterNotNull(key, "key");
        if (key instanceof KeyWrapper) {
            KeyWrapper keyWrapper = (KeyWrapper) key;
            ContextKey ownKey = getKey();
            LauncherUtils.checkParameterNotNull(ownKey, "key");
            // A match returns the factory's element, but a null element falls through to the final
            // null.
            if (ownKey == keyWrapper || keyWrapper.rootKey == ownKey) {
                ContextElement element = (ContextElement) ((KeyFactory) keyWrapper.spec).getElement(this);
                if (element != null) {
                    return element;
                }
            }
        } else if (FocusHost.KEY == key) {
            return this;
        }
        return null;
    }

    @Override
    public final TaskContext minusKey(ContextKey key) {
        LauncherUtils.checkParameterNotNull(key, "key");
        if (key instanceof KeyWrapper) {
            KeyWrapper keyWrapper = (KeyWrapper) key;
            ContextKey ownKey = getKey();
            LauncherUtils.checkParameterNotNull(ownKey, "key");
            // The element is removed, leaving EMPTY, only when the wrapper matches and its factory
            // finds a non-null element.
            if ((ownKey == keyWrapper || keyWrapper.rootKey == ownKey) && ((ContextElement) ((KeyFactory) keyWrapper.spec).getElement(this)) != null) {
                return EmptyContext.EMPTY;
            }
            return this;
        } else if (FocusHost.KEY == key) {
            return EmptyContext.EMPTY;
        } else {
            return this;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this));
    }
}
