/*
 * Bundles an `EntryKey`, an `EntryValue` and an int in final fields fixed by the constructor.
 */
package app.layout;

public final class ArgsHolder {
    public final EntryKey first;
    public final EntryValue second;
    public final int third;

    public ArgsHolder(EntryKey first, EntryValue second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
