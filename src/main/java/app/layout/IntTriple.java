package app.layout;

/**
 * Mutable holder of three int fields.
 */
public final class IntTriple {
    /**
     * Fields start at zero, and nothing ties the three values together.
     */
    public int first;
    public int second;
    public int third;
}
