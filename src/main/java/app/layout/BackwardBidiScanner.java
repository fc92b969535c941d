/*
 * Walks a character sequence backwards, one code point per call, reporting each code point's
 * Unicode directionality; the caller sets index, for example to length, and keeps calling only
 * while index is above zero.
 */
package app.layout;

public final class BackwardBidiScanner {
    /**
     * Filled once at class load with the directionality of every char value below 1792, so those
     * chars are looked up by array index.
     */
    public static final byte[] directionalityTable = new byte[1792];
    static {
        for (int i = 0; i < 1792; ++i) {
            directionalityTable[i] = java.lang.Character.getDirectionality(i);
        }
    }

    public final java.lang.CharSequence text;
    public final int length;

    public char lastChar;
    public int index;

    public BackwardBidiScanner(java.lang.CharSequence text) {
        this.text = text;
        this.length = text.length();
    }

    // Steps back over one code point and returns its directionality
    public final byte previousDirectionality() {
        lastChar = text.charAt(index - 1);
        // A low surrogate with a high surrogate before it is read as one pair and index drops by
        // two; a lone low surrogate drops it by one.
        if (java.lang.Character.isLowSurrogate(lastChar)) {
            int cp = java.lang.Character.codePointBefore(this.text, index);
            index -= java.lang.Character.charCount(cp);
            return java.lang.Character.getDirectionality(cp);
        }
        --index;
        if (lastChar < 1792) {
            return directionalityTable[lastChar];
        }
        return java.lang.Character.getDirectionality(lastChar);
    }
}
