/*
 * An unchecked exception that passes a message, a cause, or both straight to RuntimeException.
 */
package app.layout;

public final class LauncherException extends RuntimeException {
    public LauncherException(String message) {
        super(message);
    }

    public LauncherException(String message, Throwable cause) {
        super(message, cause);
    }

    public LauncherException(Throwable cause) {
        super(cause);
    }
}
