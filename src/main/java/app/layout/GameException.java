/*
 * Abstract checked exception that adds nothing to Exception, so callers must catch or declare it.
 */
package app.layout;

public abstract class GameException extends Exception {
}
