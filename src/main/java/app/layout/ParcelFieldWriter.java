/*
 * Reads and writes size-prefixed fields in a `Parcel`. Each field has a header of two ints, total
 * size then id, followed by its data. `beginField` writes a zero size placeholder and back-patches
 * the previous field's size when the next field starts, so a size is filled in only once another
 * field begins. `seekField` walks headers from `dataPosition`, skipping by size, and leaves the
 * parcel positioned at the matching field's data. `createChild` makes a nested instance that
 * shares the three lookup maps and indents two spaces deeper.
 */
package app.layout;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelFieldWriter extends FieldParcel {
    public final Parcel parcel;
    /**
     * Reading stops at this bound.
     */
    public final int endPosition;
    public final String indent;
    /**
     * Maps each started field's id to the position of its size slot, for back-patching.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public int dataPosition;
    public final int startPosition;
    /**
     * -1 means no field has been started yet, so there is nothing to close.
     */
    public int lastStart = -1;
    /**
     * Id of the last header read; -1 before any header is read.
     */
    public int nextKey = -1;

    public ParcelFieldWriter(Parcel parcel) {
        // Covers the parcel from its current position to its data size, with empty indent and
        // fresh maps.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new LookupMap(), new LookupMap(), new LookupMap());
    }

    public ParcelFieldWriter(Parcel parcel, int startPosition, int endPosition, String indent,
            LookupMap readMap, LookupMap writeMap, LookupMap typeMap) {
        super(readMap, writeMap, typeMap);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.dataPosition = startPosition;
        this.indent = indent;
    }

    @Override
    public final ParcelFieldWriter createChild() {
        Parcel parcel = this.parcel;
        int pos = parcel.dataPosition();
        // Before any seek, the child reads to the parent's end. After a successful seek,
        // `dataPosition` already points past the found field, so the child stops at that field's
        // end.
        int end = this.dataPosition == this.startPosition ? this.endPosition : this.dataPosition;
        String childIndent = StringHelper.concat(new StringBuilder(), this.indent, "  ");
        return new ParcelFieldWriter(parcel, pos, end, childIndent, this.readMap, this.writeMap, this.typeMap);
    }

    /** Each field is stored as its total size, its id, then its data. */
    @Override
    public final boolean seekField(int index) {
        while (this.dataPosition < this.endPosition && this.nextKey != index) {
            // Ids are compared as decimal strings, not numbers. Seeking 2 past id 10 continues,
            // because "10" sorts before "2". Seeking 10 when at id 2 returns false.
            if (String.valueOf(this.nextKey).compareTo(String.valueOf(index)) > 0) {
                return false;
            }
            int pos = this.dataPosition;
            Parcel parcel = this.parcel;
            parcel.setDataPosition(pos);
            int size = parcel.readInt();
            this.nextKey = parcel.readInt();
            // The stored size includes the 8-byte header, so this lands exactly on the next
            // header.
            this.dataPosition += size;
        }
        return this.nextKey == index;
    }

    /** Closes the previous field by writing its size, then starts the new one. */
    @Override
    public final void beginField(int index) {
        int previous = this.lastStart;
        SparseIntArray offsets = this.offsets;
        Parcel parcel = this.parcel;
        if (previous >= 0) {
            int headerPosition = offsets.get(previous);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(headerPosition);
            // Example: a size slot at 100 with the writer now at 140 stores 40. That covers the
            // size int, the id int and 32 bytes of data.
            parcel.writeInt(pos - headerPosition);
            parcel.setDataPosition(pos);
        }
        this.lastStart = index;
        offsets.put(index, parcel.dataPosition());
        // Zero placeholder, overwritten when the next field begins.
        parcel.writeInt(0);
        parcel.writeInt(index);
    }
}
