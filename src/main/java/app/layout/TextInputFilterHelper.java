/*
 * Switches an EmojiFilter input filter and a wrapping transformation method on a TextView
 * together. setEnabled stores the flag, then updateTransformation wraps or unwraps the current
 * transformation. addInputFilter then rebuilds the filter array, adding this helper's filter when
 * enabled and stripping emoji filters when disabled.
 */
package app.layout;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

public final class TextInputFilterHelper extends Logger {
    public final  TextView    textView;
    public final EmojiFilter  filter;
    public boolean enabled;

    public TextInputFilterHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        this.filter = new EmojiFilter(textView);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateTransformation();
        TextView textView = this.textView;
        textView.setFilters(addInputFilter(textView.getFilters()));
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        // Only enabling reapplies the transformation here; disabling leaves the TextView as it is.
        if (enabled) {
            updateTransformation();
        }
    }

    @Override
    public final InputFilter[] addInputFilter(InputFilter[] inputFilters) {
        // When disabled, every EmojiFilter instance is removed, not only this helper's, and the
        // same array comes back when there are none. For example, [A, E, B] becomes [A, B].
        if (!this.enabled) {
            SparseArray array = new SparseArray(1);
            for (int i = 0; i < inputFilters.length; i++) {
                if (inputFilters[i] instanceof EmojiFilter) {
                    array.put(i, inputFilters[i]);
                }
            }
            if (array.size() == 0) {
                return inputFilters;
            }
            int length = inputFilters.length;
            InputFilter[] filtered = new InputFilter[inputFilters.length - array.size()];
            int index = 0;
            for (int i = 0; i < length; i++) {
                if (array.indexOfKey(i) < 0) {
                    filtered[index] = inputFilters[i];
                    index++;
                }
            }
            return filtered;
        }
        int count = inputFilters.length;
        // When enabled, the array is returned unchanged if this exact filter is already present;
        // otherwise a copy with the filter appended is returned. Repeated calls therefore never
        // add it twice.
        for (int i = 0; i < count; i++) {
            if (inputFilters[i] == this.filter) {
                return inputFilters;
            }
        }
        int length = inputFilters.length;
        InputFilter[] target = new InputFilter[length + 1];
        System.arraycopy(inputFilters, 0, target, 0, length);
        target[length] = this.filter;
        return target;
    }

    public final void updateTransformation() {
        TextView textView = this.textView;
        TransformationMethod transformationMethod = textView.getTransformationMethod();
        if (this.enabled) {
            // Password transformations are never wrapped, and an existing wrapper is not wrapped
            // again. Disabling removes one wrapper and restores its delegate.
            if (!(transformationMethod instanceof WrappedTransformationMethod) && !(transformationMethod instanceof PasswordTransformationMethod)) {
                transformationMethod = new WrappedTransformationMethod(transformationMethod);
            }
        } else if (transformationMethod instanceof WrappedTransformationMethod) {
            transformationMethod = ((WrappedTransformationMethod) transformationMethod).delegate;
        }
        textView.setTransformationMethod(transformationMethod);
    }
}
