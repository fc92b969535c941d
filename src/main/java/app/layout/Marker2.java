package app.layout;

/**
 * Empty interface with no members, usable only as a type marker.
 */
public interface Marker2 {
}
