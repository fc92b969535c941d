package app.launcher;

import java.util.regex.Pattern;

/** Field rules of the game's register file. */
public final class WantedFormat {
    public static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");

    private WantedFormat() {}

    /** The decimal value of text when it is from 0 to max, else -1. */
    public static long parseBounded(long max, String text) {
        String value = text.trim();
        if (value.isEmpty() || value.length() > 18) {
            return -1L;
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                return -1L;
            }
        }
        long number = Long.parseLong(value);
        return number <= max ? number : -1L;
    }
}
