/*
 * Relays adapter data-set events to a target that depends on kind. Kind 0 marks a
 * WrappedListAdapter's data valid or invalid and passes the event on to that adapter's own
 * observers. Any other kind refreshes a ListPopup that is showing when data changes, and dismisses
 * it on invalidation.
 */
package app.layout;

import android.database.DataSetObserver;

public final class AdapterObserver extends DataSetObserver {
    public final Object target;
    public final int kind;

    public AdapterObserver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onChanged() {
        switch (kind) {
            // For kind 0 the target must be a WrappedListAdapter, or this cast throws
            // ClassCastException.
            case 0: { WrappedListAdapter adapter = (WrappedListAdapter) this.target; adapter.dataValid = true; adapter.notifyDataSetChanged(); return; }
            default: { ListPopup popup = (ListPopup) this.target; if (popup.popupWindow.isShowing()) popup.show(); return; }
        }
    }

    @Override public final void onInvalidated() {
        switch (kind) {
            case 0: { WrappedListAdapter adapter = (WrappedListAdapter) this.target; adapter.dataValid = false; adapter.notifyDataSetInvalidated(); return; }
            default: ((ListPopup) this.target).dismiss(); return;
        }
    }
}
