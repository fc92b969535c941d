/*
 * Parcelable state carrying a nested layoutManagerState after whatever ItemAnimatorBase writes.
 * writeToParcel writes the superclass part first, and the parcel constructor reads in that same
 * order, falling back to k's class loader when none is given.
 */
package app.layout;

import android.os.Parcel;
import android.os.Parcelable;

public final class RecyclerSavedState extends ItemAnimatorBase {
    public static final Parcelable.Creator<RecyclerSavedState> CREATOR = new SavedStateCreator(5);
    public Parcelable layoutManagerState;

    public RecyclerSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        layoutManagerState = parcel.readParcelable(classLoader == null ? androidx.recyclerview.widget.k.class.getClassLoader() : classLoader);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(layoutManagerState, 0);
    }

    public RecyclerSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
