/*
 * Reacts to text edits on one of two views chosen by kind: a SearchView for kind 0, a
 * TextInputLayout for any other. onTextChanged does work only for kind 0, afterTextChanged only
 * for the others, and beforeTextChanged does nothing for either. target must be the type its kind
 * implies, or the casts throw.
 */
package app.layout;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.textfield.TextInputLayout;

// Kind 0 watches a SearchView's query field, any other kind a TextInputLayout's edit text.
public final class TextChangeListener implements TextWatcher {
    public final int kind;
    public final ViewGroup target;

    public TextChangeListener(ViewGroup target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private final void ignoreAfterChange(Editable charSequence) {}

    private final void ignoreChange(int charSequence, int start, int availableBytes, CharSequence limitedAvailableBytes) {}

    private final void ignoreBeforeChange(int charSequence, int start, int after, CharSequence count) {}

    private final void ignoreChangeAt(int charSequence, int start, int before, CharSequence count) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        switch(kind) {
            case 0:
                break;
            // After each edit, calls t with the negation of x0 and false, then passes the edited
            // text to n when k is set and to u when s is set.
            default:
                ((TextInputLayout) target).t(!((TextInputLayout) target).x0, false);
                if (((TextInputLayout) target).k) {
                    ((TextInputLayout) target).n(editable);
                }
                if (((TextInputLayout) target).s) {
                    ((TextInputLayout) target).u(editable);
                }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        switch(kind) {
            case 0:
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch(kind) {
            case 0:
                SearchView searchView = (SearchView) target;
                // Takes the field's current text rather than the charSequence argument, and stores
                // it in V before any visibility is decided.
                CharSequence text = ((SearchView) target).p.getText();
                searchView.V = text;
                boolean isEmpty = TextUtils.isEmpty(text);
                ((SearchView) target).v(!isEmpty);
                // 8 is View.GONE and 0 is View.VISIBLE: w is shown and u hidden only when U is
                // set, N is clear and the text is empty; otherwise w is hidden and u is left as it
                // was.
                int visibility = 8;
                if (((SearchView) target).U && !((SearchView) target).N && isEmpty) {
                    ((SearchView) target).u.setVisibility(8);
                    visibility = 0;
                }
                ((SearchView) target).w.setVisibility(visibility);
                ((SearchView) target).r();
                ((SearchView) target).u();
                charSequence.toString();
                return;
            default:
                return;
        }
    }
}
