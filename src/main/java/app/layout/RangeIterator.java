/*
 * Yields boxed ints from start toward end in steps of step, with end itself included.
 */
package app.layout;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 以 step 为步长遍历 start 到 end（含两端）的只读迭代器。
 */
public final class RangeIterator implements Iterator {
    public final int end;
    public final int step;
    public boolean hasMore;
    public int current;

    public RangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        // The range is empty when start is already past end in the step's direction, as with (5,
        // 1, 1).
        hasMore = step > 0 ? start <= end : start >= end;
        current = !hasMore ? end : start;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Object next() {
        int i = current;
        // Reaching end yields it once and clears hasMore, and another call then throws; (1, 5, 2)
        // yields 1, 3, 5.
        if (i == end) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            current = step + i;
        }
        return Integer.valueOf(i);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
