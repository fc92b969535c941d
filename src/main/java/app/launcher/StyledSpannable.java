/*
 * Abstract base implementing Spannable that declares no members of its own.
 */
package app.launcher;

import android.text.Spannable;

public abstract class StyledSpannable implements Spannable {
}
