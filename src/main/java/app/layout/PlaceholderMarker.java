/*
 * Declares an empty interface with no methods, used only as a type tag.
 */
package app.layout;

public interface PlaceholderMarker
{
}
