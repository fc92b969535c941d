/*
 * Detail texts of the main screen's progress card. The status line, error text and data version
 * come from app.layout.StatusFormatter, shared with the setup screen.
 */
package app.launcher;

import android.content.Context;

import app.layout.StatusFormatter;

public final class TextFormat {
    private TextFormat() {
    }

    /** Ready text, naming the installed data version when there is one. */
    public static String formatDone(Context context, String dataVersion) {
        return "D\u1eef li\u1ec7u game \u0111\u00e3 s\u1eb5n s\u00e0ng"
                + (dataVersion == null ? "" : " (d\u1eef li\u1ec7u " + StatusFormatter.formatVersion(dataVersion) + ")")
                + ". B\u1ea5m V\u00c0O GAME \u0111\u1ec3 ch\u01a1i.";
    }

    /** Prefixes the server build's label, when known, to a detail text. */
    public static String formatDetail(Context context, String buildLabel, String text) {
        return buildLabel == null || buildLabel.isEmpty() ? text : "B\u1ea3n " + buildLabel + "  \u2022  " + text;
    }
}
