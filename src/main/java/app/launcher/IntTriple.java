package app.launcher;

/**
 * Mutable holder for three int values, read and written through public fields.
 */
public final class IntTriple {
    public int firstValue;
    public int secondValue;
    public int thirdValue;
}
