/*
 * Declares no methods; implementing it only tags a type.
 */
package app.layout;

public interface Marker3 {
}
