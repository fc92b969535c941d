/*
 * Runs text typed into an EditText through ViewHost processing. onTextChanged processes only the
 * inserted range when ViewHost reports state 1. In states 0 and 3 it instead registers one lazily
 * created EmojiInitCallback, which is reused on later edits. The static reprocessEditText
 * processes the whole text of an attached EditText and then puts the selection back. The enabled
 * flag starts true and can turn the watcher off without removing it.
 */
package app.layout;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that runs text typed into an EditText through ViewHost
 * processing, or waits for ViewHost to finish loading first.
 */
public final class EmojiEditTextWatcher implements TextWatcher {
    public final EditText editText;
    public EmojiInitCallback emojiWatcher;
    public boolean enabled;

    public EmojiEditTextWatcher(EditText editText) {
        this.editText = editText;
        this.enabled = true;
    }

    public static void reprocessEditText(EditText editText, int emojiReplaceStrategy) {
        if (emojiReplaceStrategy == 1) {
            if (editText == null || !editText.isAttachedToWindow()) return;

            Editable text = editText.getEditableText();
            int start = Selection.getSelectionStart(text);
            // Both bounds are saved before processing and restored after it. A negative bound
            // means that bound is unset, so the three branches below restore both bounds, only the
            // start or only the end.
            int end = Selection.getSelectionEnd(text);

            ViewHost emojiCompat = ViewHost.get();
            int length = text == null ? 0 : text.length();
            emojiCompat.process(text, 0, length);

            if (start >= 0 && end >= 0) {
                Selection.setSelection(text, start, end);
                return;
            }
            if (start >= 0) {
                Selection.setSelection(text, start);
                return;
            }
            if (end >= 0) {
                Selection.setSelection(text, end);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This does nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This does nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (this.editText.isInEditMode()) return;
        // Skips edits that removed more characters than they added (before > count) and text that
        // cannot carry spans. ViewHost.instance is checked before get() is ever called.
        if (!this.enabled || ViewHost.instance == null || before > count || !(charSequence instanceof Spannable)) return;

        // State 1 processes the new text now; states 0 and 3 register a
        // callback instead; any other state does nothing.
        int loadState = ViewHost.get().getLoadState();
        if (loadState != 0) {
            if (loadState == 1) {
                // Only the new characters are processed: typing two characters at index 3
                // processes the range 3 to 5.
                ViewHost.get().process((Spannable) charSequence, start, start + count);
                return;
            }
            if (loadState != 3) return;
        }

        ViewHost emojiCompat = ViewHost.get();
        if (this.emojiWatcher == null) {
            this.emojiWatcher = new EmojiInitCallback(this.editText);
        }
        emojiCompat.registerInitCallback(this.emojiWatcher);
    }
}
