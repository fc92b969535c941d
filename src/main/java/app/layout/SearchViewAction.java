/*
 * Runnable that acts on a SearchView according to kind: kind 0 calls its s method, and any other
 * kind changes the cursor of O to null when O holds a SuggestionListAdapter.
 */
package app.layout;

public final class SearchViewAction implements java.lang.Runnable {
    public final int kind;
    public final androidx.appcompat.widget.SearchView sv;

    public SearchViewAction(androidx.appcompat.widget.SearchView sv, int kind) {
        this.kind = kind;
        this.sv = sv;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                sv.s();
                 return;
            }
            default: {
                 if (sv.O instanceof SuggestionListAdapter) {
                     sv.O.changeCursor(null);
                 }
                 return;
            }
        }
    }
}
