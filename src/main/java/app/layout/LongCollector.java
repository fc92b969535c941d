/*
 * Declares a one-method sink that accepts long values.
 */
package app.layout;

public interface LongCollector { void add(long value); }
