/*
 * Inserts received clip content into a TextView's editable text. Content from source 2 is handed
 * back unchanged and the view is not touched. For any other source each clip item is coerced to
 * text, the first non-null one replaces the current selection, and each later one is added at the
 * cursor after a newline. Null is returned once the loop ends, even when no item gave any text.
 */
package app.launcher;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class ContentReceiver implements OnReceiveContentListener {
    public final ContentInfo onReceive(View view, ContentInfo contentInfo) {
        if (Log.isLoggable("ReceiveContent", 3)) {
            Log.d("ReceiveContent", "onReceive: " + contentInfo);
        }
        ContentInfoImpl impl = contentInfo.impl;
        int source = impl.getSource();
        if (source == 2) {
            return contentInfo;
        }
        ClipData clip = impl.getClip();
        int flags = impl.getFlags();
        // Both casts assume the view is a TextView whose text is Editable; anything else throws
        // ClassCastException.
        TextView textView = (TextView) view;
        Editable editableText = (Editable) textView.getText();
        Context context = textView.getContext();
        int i = 0;
        for (int i2 = 0; i2 < clip.getItemCount(); i2++) {
            ClipData.Item itemAt = clip.getItemAt(i2);
            CharSequence charSequence;
            // Bit 1 of flags asks for plain text, so Spanned results are turned into String and
            // lose their spans.
            if ((flags & 1) != 0) {
                charSequence = itemAt.coerceToText(context);
                if (charSequence instanceof Spanned) {
                    charSequence = charSequence.toString();
                }
            } else {
                charSequence = itemAt.coerceToStyledText(context);
            }
            if (charSequence != null) {
                if (i != 0) {
                    editableText.insert(Selection.getSelectionEnd(editableText), "\n");
                    editableText.insert(Selection.getSelectionEnd(editableText), charSequence);
                } else {
                    int selectionStart = Selection.getSelectionStart(editableText);
                    int selectionEnd = Selection.getSelectionEnd(editableText);
                    int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    // Moving the cursor to the end of the range first makes the replace leave it
                    // after the new text, so later items follow it. With "abcdef", selection 2..4
                    // and items X and Y, the result is "abX\nYef".
                    Selection.setSelection(editableText, end);
                    editableText.replace(start, end, charSequence);
                    i = 1;
                }
            }
        }
        return null;
    }
}
