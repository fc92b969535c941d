/*
 * TextWatcher base with onTextChanged fixed as a no-op; subclasses supply afterTextChanged and may
 * override beforeTextChanged.
 */
package app.layout;

import android.text.TextWatcher;

public abstract class AbstractTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
}
