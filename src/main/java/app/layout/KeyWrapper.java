package app.layout;

/**
 * Key that wraps a base key; wrapping another wrapper keeps the innermost
 * base key.
 */
public final class KeyWrapper implements ContextKey {
    public final KeyCastLambda key;
    public final ContextKey spec;

    public KeyWrapper(ContextKey baseKey, KeyCast key) {
        NullChecks.checkNotNullParameter(baseKey, "baseKey");
        this.key = (KeyCastLambda) key;
        // Every wrapper stores a non-wrapper, so spec is never a KeyWrapper.
        this.spec = baseKey instanceof KeyWrapper
                ? ((KeyWrapper) baseKey).spec : baseKey;
    }
}
