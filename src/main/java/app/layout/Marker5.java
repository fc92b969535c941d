package app.layout;

/**
 * An interface with no members, so implementing it adds only the type.
 */
public interface Marker5 {
}
