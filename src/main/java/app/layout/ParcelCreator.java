/*
 * Serves as one Parcelable.Creator for sixteen state types, chosen by the kind passed to the
 * constructor: kinds 0 to 14 are listed, and any other value builds a ChainState. createFromParcel
 * either hands the Parcel to a type's own constructor or reads the fields inline, and newArray
 * allocates an array of the matching type. Parcel reads are positional, so each inline case must
 * read its values in exactly the order they were written.
 */
package app.layout;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import java.util.ArrayList;

public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Both switches key on this value, and each kind must produce the same type in
     * createFromParcel and newArray.
     */
    public final int  kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 0:
                return new SavedState(parcel);
            case 1: {
                BooleanState booleanState = new BooleanState(parcel);
                // This byte is read after BooleanState's own constructor has read from the parcel,
                // and any nonzero byte gives true.
                booleanState.flag = 0 != parcel.readByte();
                return booleanState;
            }
            case 2:
                return new TypedItem(parcel);
            case 3: {
                // The reads come in the order of three Dimensions, a LongValue and an int, but the
                // constructor takes the third Dimension after the LongValue.
                Dimension dimension = (Dimension) parcel.readParcelable(Dimension.class.getClassLoader());
                Dimension dimension2 = (Dimension) parcel.readParcelable(Dimension.class.getClassLoader());
                Dimension dimension3 = (Dimension) parcel.readParcelable(Dimension.class.getClassLoader());
                LongValue longValue = (LongValue) parcel.readParcelable(LongValue.class.getClassLoader());
                int readInt = parcel.readInt();
                ComponentSpec componentSpec = new ComponentSpec(dimension, dimension2, longValue, dimension3, readInt);
                return componentSpec;
            }
            case 4:
                return new LongValue(parcel.readLong());
            case 5: {
                NamedCount namedCount = new NamedCount();
                namedCount.name = parcel.readString();
                namedCount.count = parcel.readInt();
                return namedCount;
            }
            case 6: {
                ResultBundle resultBundle = new ResultBundle();
                // Every default set here is overwritten by the reads below, which run from entries
                // through namedCounts in this fixed order.
                resultBundle.currentName = null;
                resultBundle.resultKeys = new ArrayList();
                resultBundle.results = new ArrayList();
                resultBundle.entries = parcel.createTypedArrayList(ItemEntry.CREATOR);
                resultBundle.addedNames = parcel.createStringArrayList();
                resultBundle.typedItems = parcel.createTypedArray(TypedItem.CREATOR);
                resultBundle.index = parcel.readInt();
                resultBundle.currentName = parcel.readString();
                resultBundle.resultKeys = parcel.createStringArrayList();
                resultBundle.results = parcel.createTypedArrayList(Bundle.CREATOR);
                resultBundle.namedCounts = parcel.createTypedArrayList(NamedCount.CREATOR);
                return resultBundle;
            }
            case 7:
                return new ItemEntry(parcel);
            case 8:
                return new ParcelBlock(parcel);
            case 9: {
                Flags flags = new Flags();
                flags.firstValue = parcel.readInt();
                flags.secondValue = parcel.readInt();
                // Only the int 1 gives true; 0 and every other value give false.
                flags.flagged = parcel.readInt() == 1;
                return flags;
            }
            case 10: {
                IntValue intValue = new IntValue(parcel);
                // readValue may return null, so value can be a null Integer.
                intValue.value = (Integer) parcel.readValue(IntValue.class.getClassLoader());
                return intValue;
            }
            case 11:
                // Java evaluates arguments left to right, so the first int read becomes the first
                // argument of Dimension.of.
                return Dimension.of(parcel.readInt(), parcel.readInt());
            case 12: {
                CountState countState = new CountState(parcel);
                countState.count = parcel.readInt();
                return countState;
            }
            case 13:
                return new ParcelImpl(parcel);
            case 14: {
                GridState gridState = new GridState();
                gridState.rows = parcel.readInt();
                gridState.cols = parcel.readInt();
                gridState.wrapped = parcel.readInt() == 1;
                int cellCount = parcel.readInt();
                // A count of zero or less reads no array and leaves cells unset. Otherwise
                // readIntArray fills the pre-sized array, whose length must match the count just
                // read.
                if (cellCount > 0) {
                    int[] cells = new int[cellCount];
                    gridState.cells = cells;
                    parcel.readIntArray(cells);
                }
                return gridState;
            }
            default: {
                ChainState chainState = new ChainState();
                chainState.first = parcel.readInt();
                chainState.second = parcel.readInt();
                // Both counts are stored even when they are not positive, but the arrays are
                // created only for positive counts, as in the grid case.
                int firstCount = parcel.readInt();
                chainState.count1 = firstCount;
                if (firstCount > 0) {
                    int[] values1 = new int[firstCount];
                    chainState.values1 = values1;
                    parcel.readIntArray(values1);
                }
                int secondCount = parcel.readInt();
                chainState.count2 = secondCount;
                if (secondCount > 0) {
                    int[] values2 = new int[secondCount];
                    chainState.values2 = values2;
                    parcel.readIntArray(values2);
                }
                chainState.flagA = parcel.readInt() == 1;
                chainState.flagB = parcel.readInt() == 1;
                chainState.flagC = parcel.readInt() == 1;
                // The list elements are unmarshalled with GridState's class loader.
                chainState.items = parcel.readArrayList(GridState.class.getClassLoader());
                return chainState;
            }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // Must mirror the kind-to-type mapping of createFromParcel, including the ChainState
        // default.
        switch (this.kind) {
            case 0: return new SavedState[size];
            case 1: return new BooleanState[size];
            case 2: return new TypedItem[size];
            case 3: return new ComponentSpec[size];
            case 4: return new LongValue[size];
            case 5: return new NamedCount[size];
            case 6: return new ResultBundle[size];
            case 7: return new ItemEntry[size];
            case 8: return new ParcelBlock[size];
            case 9: return new Flags[size];
            case 10: return new IntValue[size];
            case 11: return new Dimension[size];
            case 12: return new CountState[size];
            case 13: return new ParcelImpl[size];
            case 14: return new GridState[size];
            default: return new ChainState[size];
        }
    }
}
