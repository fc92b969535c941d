/*
 * Adapts a fixed Iterator to IteratorProvider; iterator() returns the same instance on every call,
 * so all callers share one position.
 */
package app.launcher;

import java.util.Iterator;

public final class IteratorWrapper implements IteratorProvider {
    public final Iterator iterator;

    public IteratorWrapper(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public final Iterator iterator() {
        return this.iterator;
    }
}
