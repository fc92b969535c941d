/*
 * Final class with no members, so it cannot be subclassed.
 */
package app.layout;

public final class EmptyHolder {
}
