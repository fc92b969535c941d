/*
 * Reacts to fonts that finish loading by refreshing whatever depends on them, and kind decides how
 * target is cast. For a Chip, the displayed text is set again, then the chip is laid out and
 * redrawn. For a TextMeasureHelper, the cached size is marked dirty, and a listener that is still
 * present is told to recompute its content size and redraw.
 */
package app.layout;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

/** Font callback that refreshes a chip's text (kind 0) or a text helper's size (other kinds). */
public final class ChipFontCallback extends FontLoadCallback {
    public final Object target;
    public final int kind;

    public ChipFontCallback(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onFontLoaded(Typeface typeface, boolean fallbackUsed) {
        switch (kind) {
            case 0: {
                Chip chip = (Chip) this.target;
                // Uses the drawable's text when the drawable draws text itself, otherwise the
                // view's own current text, so the text is set again after the typeface changes.
                chip.setText(chip.chipDrawable.drawsText ? chip.chipDrawable.text : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            }
            default:
                // When a fallback font was used, the size stays as it is; only a real load marks
                // it dirty.
                if (!fallbackUsed) {
                    TextMeasureHelper helper = (TextMeasureHelper) this.target;
                    helper.sizeDirty = true;
                    TextSizeListener listener = (TextSizeListener) helper.listenerRef.get();
                    if (listener != null) {
                        // The listener must be a ChipContentDrawable; any other implementation
                        // makes this cast throw.
                        ChipContentDrawable drawable = (ChipContentDrawable) listener;
                        drawable.onContentSizeChanged(); drawable.invalidateSelf();
                    }
                }
                return;
        }
    }

    @Override public final void onStateChanged(int reason) {
        switch (kind) {
            // Chips ignore state changes; text helpers mark their size dirty for every reason
            // value.
            case 0:
                break;
            default: {
                TextMeasureHelper helper = (TextMeasureHelper) this.target;
                helper.sizeDirty = true;
                TextSizeListener listener = (TextSizeListener) helper.listenerRef.get();
                if (listener != null) {
                    ChipContentDrawable drawable = (ChipContentDrawable) listener;
                    drawable.onContentSizeChanged(); drawable.invalidateSelf();
                }
                break;
            }
        }
    }

    private void reset(int reason) {}
}
