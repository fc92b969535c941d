/*
 * Empty marker interface declaring no methods.
 */
package app.layout;

public interface Tag {
}
