/*
 * Abstract subclass of TextFormat that adds no members or behaviour.
 */
package app.launcher;

public abstract class ViewHelperBase extends TextFormat {
}
