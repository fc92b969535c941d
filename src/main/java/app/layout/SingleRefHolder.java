/*
 * Holds one `HolderTarget` reference in a final field set by the constructor.
 */
package app.layout;

public final class SingleRefHolder {
    public final HolderTarget value;

    public SingleRefHolder(HolderTarget value) {
        this.value = value;
    }
}
