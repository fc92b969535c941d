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
        if (Log.isLoggable("ReceiveContent", Log.DEBUG)) {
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
        int inserted = 0;
        for (int index = 0; index < clip.getItemCount(); index++) {
            ClipData.Item item = clip.getItemAt(index);
            CharSequence itemText;
            // Bit 1 of flags asks for plain text, so Spanned results are turned into String and
            // lose their spans.
            if ((flags & 1) != 0) {
                itemText = item.coerceToText(context);
                if (itemText instanceof Spanned) {
                    itemText = itemText.toString();
                }
            } else {
                itemText = item.coerceToStyledText(context);
            }
            if (itemText != null) {
                if (inserted != 0) {
                    editableText.insert(Selection.getSelectionEnd(editableText), "\n");
                    editableText.insert(Selection.getSelectionEnd(editableText), itemText);
                } else {
                    int selectionStart = Selection.getSelectionStart(editableText);
                    int selectionEnd = Selection.getSelectionEnd(editableText);
                    int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    // Moving the cursor to the end of the range first makes the replace leave it
                    // after the new text, so later items follow it. With "abcdef", selection 2..4
                    // and items X and Y, the result is "abX\nYef".
                    Selection.setSelection(editableText, end);
                    editableText.replace(start, end, itemText);
                    inserted = 1;
                }
            }
        }
        return null;
    }
}
