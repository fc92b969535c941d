/*
 * Empty interface with no members; types are tagged by implementing it.
 */
package app.launcher;

public interface Marker {
}
