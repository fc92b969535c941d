/*
 * Supplies shared fold functions over context elements, chosen by kind. Kind 1 joins the elements'
 * strings. Kinds 0 and 2 both fold an element into an ExecutionContext, so that an existing
 * element with the same key is replaced and any Interceptor ends up outermost.
 */
package app.launcher;

public final class ContextFolder extends ArityLambda implements BinaryFunction {
    public final int kind;

    public static final ContextFolder CONTEXT_FOLDER;
    public static final ContextFolder CONTEXT_MERGER;
    public static final ContextFolder STRING_FOLDER;

    static {
        CONTEXT_MERGER = new ContextFolder(1, 0);
        STRING_FOLDER = new ContextFolder(2, 1);
        CONTEXT_FOLDER = new ContextFolder(2, 2);
    }

    public ContextFolder(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    /**
     * Returns the element when it is a TypedContextElement and null otherwise. A
     * non-ContextElement argument throws ClassCastException.
     */
    public Object tryCast(Object value) {
        ContextElement element = (ContextElement) value;
        if (element instanceof TypedContextElement) {
            return element;
        }
        return null;
    }

    @Override
    public Object invoke(Object accumulated, Object next) {
        switch (this.kind) {
            case 1:
                String text = (String) accumulated;
                ContextElement element = (ContextElement) next;
                // An empty accumulator gives just the element, so folding A and then B from ""
                // yields "A, B".
                if (text.length() == 0) {
                    return element.toString();
                }
                return text + ", " + element;
            default:
                // Rebuild the context so the interceptor, if any, stays the outermost element.
                ExecutionContext acc = (ExecutionContext) accumulated;
                ContextElement nextElement = (ContextElement) next;
                // Removing next's key first makes a later element with the same key replace the
                // earlier one instead of appearing twice.
                ExecutionContext withoutKey = acc.minusKey(nextElement.getKey());
                EmptyExecutionContext emptyContext = EmptyExecutionContext.INSTANCE;
                if (withoutKey == emptyContext) {
                    return nextElement;
                }
                InterceptorKey key = InterceptorKey.KEY;
                Interceptor interceptor = (Interceptor) withoutKey.get(key);
                if (interceptor == null) {
                    return new CombinedExecutionContext(withoutKey, nextElement);
                }
                ExecutionContext rest = withoutKey.minusKey(key);
                if (rest == emptyContext) {
                    return new CombinedExecutionContext(nextElement, interceptor);
                }
                // Example: an acc holding A and an Interceptor I, plus next B, gives rest A, so
                // the result is ((A, B), I).
                return new CombinedExecutionContext(new CombinedExecutionContext(rest, nextElement), interceptor);
        }
    }
}
