/*
 * Iterates an IndexedCollection by position, fetching each element through elementAt with a fixed
 * mode; the size is read once at construction, so only removals made through this iterator keep
 * count in step with the source.
 */
package app.layout;

public final class ElementIterator implements java.util.Iterator {
    public final IndexedCollection source;
    public final int mode;

    public int cursor;
    public int count;
    public boolean canRemove;

    public ElementIterator(IndexedCollection source, int mode) {
        super();
        this.source = source;
        this.mode = mode;
        this.count = source.size();
        this.canRemove = false;
    }

    @Override
    public final boolean hasNext() {
        return this.cursor < this.count;
    }

    @Override
    public final java.lang.Object next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        int i = this.cursor++;
        Object element = source.elementAt(i, this.mode);
        this.canRemove = true;
        return element;
    }

    @Override
    public final void remove() {
        if (!this.canRemove) {
            throw new IllegalStateException();
        }
        // Steps back so the element that shifts into the removed slot comes next: after next
        // returned index 2, cursor goes from 3 back to 2.
        --this.cursor;
        --this.count;
        this.canRemove = false;
        source.removeAt(this.cursor);
    }
}
