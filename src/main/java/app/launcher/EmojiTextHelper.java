/*
 * Keeps a TextView's emoji handling in step with one enabled flag. setEnabled stores the flag,
 * then reapplies both the transformation method and the input filter array through
 * wrapTransformation and attachFilters. Those two add the emoji pieces when enabled and strip them
 * when disabled. Each returns its input unchanged when nothing needs to change, so repeated calls
 * never stack wrappers or duplicate filters.
 */
package app.launcher;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

public final class EmojiTextHelper extends TextViewHelper {

    /**
     * Created once per helper; attachFilters checks for this exact instance by identity, so an
     * EmojiInputFilter created elsewhere does not count as already attached.
     */
    public final EmojiInputFilter emojiFilter;
    /**
     * Assigning this directly leaves the view untouched; only setEnabled reapplies the filters and
     * the transformation.
     */
    public boolean enabled;
    public final TextView textView;

    public EmojiTextHelper(TextView textView) {
        this.textView = textView;
        enabled = true;
        emojiFilter = new EmojiInputFilter(textView);
    }

    @Override
    public final InputFilter[] attachFilters(InputFilter[] filters) {
        if (!enabled) {
            // Disabled: every EmojiInputFilter is removed, not only emojiFilter, keyed by its
            // position. Example: [A, emoji, B] records index 1 and yields [A, B].
            SparseArray<EmojiInputFilter> emojiFilters = new SparseArray<>(1);
            for (int i = 0; i < filters.length; i++) {
                InputFilter filter = filters[i];
                if (filter instanceof EmojiInputFilter) {
                    emojiFilters.put(i, (EmojiInputFilter) filter);
                }
            }
            if (emojiFilters.size() == 0) {
                // No emoji filter was found, so the caller's own array is returned as is.
                return filters;
            }
            int count = filters.length;
            InputFilter[] newFilters = new InputFilter[filters.length - emojiFilters.size()];
            int outIndex = 0;
            for (int index = 0; index < count; index++) {
                if (emojiFilters.indexOfKey(index) < 0) {
                    newFilters[outIndex] = filters[index];
                    outIndex++;
                }
            }
            return newFilters;
        } else {
            int count = filters.length;
            for (InputFilter inputFilter : filters) {
                if (inputFilter == this.emojiFilter) {
                    return filters;
                }
            }
            // Enabled and not yet attached: the filters are copied into an array one longer with
            // emojiFilter last, so two filters become three.
            InputFilter[] newFilters = new InputFilter[(filters.length + 1)];
            System.arraycopy(filters, 0, newFilters, 0, count);
            newFilters[count] = this.emojiFilter;
            return newFilters;
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final TransformationMethod wrapTransformation(TransformationMethod method) {
        if (this.enabled) {
            if (method instanceof EmojiTransformationMethod) {
                return method;
            }
            // Password fields keep their own masking and are never wrapped.
            if (method instanceof PasswordTransformationMethod) {
                return method;
            }
            return new EmojiTransformationMethod(method);
        } else if (method instanceof EmojiTransformationMethod) {
            return ((EmojiTransformationMethod) method).a;
        } else {
            return method;
        }
    }

    @Override
    public final void refreshTransformation(boolean refresh) {
        if (refresh) {
            TextView textView = this.textView;
            textView.setTransformationMethod(wrapTransformation(textView.getTransformationMethod()));
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        TextView textView = this.textView;
        // The transformation is updated before the filters, and both start from the view's current
        // value, so settings made elsewhere are kept.
        textView.setTransformationMethod(wrapTransformation(textView.getTransformationMethod()));
        textView.setFilters(attachFilters(textView.getFilters()));
    }
}
