/*
 * Marker object MainActivity registers as the shared active callback while it exists.
 */
package app.launcher;

public final class PlaceholderLoader {
}
