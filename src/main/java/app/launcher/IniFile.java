/*
 * Holds one of two things, chosen by the kind passed at construction. Kind 15 is an INI file kept
 * as its list of lines: SettingsIniWriter fills lines from settings.ini, calls set for each key and
 * writes lines back. Kind 18 only carries the MainActivity that opened the settings dialog, read
 * back as mainActivity.
 */
package app.launcher;

import java.util.ArrayList;

public final class IniFile {
    public final int kind;
    public final ArrayList<String> lines = new ArrayList<>();
    public final Object mainActivity;

    public IniFile(int kind) {
        this(kind, null);
    }

    public IniFile(int kind, Object mainActivity) {
        this.kind = kind;
        this.mainActivity = mainActivity;
    }

    /**
     * Replaces the value of key inside [section], keeping the line's own spelling up to and
     * including '='. A key missing from the section is added after its last line, and a missing
     * section is appended at the end with the key. Section and key names compare without case.
     */
    public void set(String section, String key, String value) {
        int start = -1;
        int end = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                if (start >= 0) {
                    end = i;
                    break;
                }
                if (line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section)) {
                    start = i;
                }
            } else if (start >= 0) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                    String raw = lines.get(i);
                    int rawEq = raw.indexOf('=') + 1;
                    while (rawEq < raw.length() && raw.charAt(rawEq) == ' ') rawEq++;
                    lines.set(i, raw.substring(0, rawEq) + value);
                    return;
                }
            }
        }
        if (start < 0) {
            lines.add("[" + section + "]");
            lines.add(key + "=" + value);
            return;
        }
        // Blank lines at the end of the section stay after the added key.
        int at = end;
        while (at > start + 1 && lines.get(at - 1).trim().isEmpty()) at--;
        lines.add(at, key + "=" + value);
    }
}
